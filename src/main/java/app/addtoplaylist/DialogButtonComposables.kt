package app.addtoplaylist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.ui.components.getMediumTextSize
import com.mellaren.musicplayer.R

/**
 * Button, title and text lambdas of the audio permission dialog.
 */
internal object DialogButtonComposables {
    /**
     * Row-scoped to fit a TextButton content slot; label drawn in the medium text size.
     */
    internal val okButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.ok), fontSize = getMediumTextSize())
    }

    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel), fontSize = getMediumTextSize())
    }

    /**
     * The title keeps the theme's default text colour, unlike the buttons and body text.
     */
    internal val permissionsTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.permissions))
    }

    /**
     * Explains why audio recording is requested, shown before the system prompt appears.
     */
    internal val audioPermissionText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.audio_perm_educate), fontSize = getMediumTextSize())
    }
}
