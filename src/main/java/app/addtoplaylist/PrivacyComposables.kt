package app.addtoplaylist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.ui.components.getMediumTextSize
import app.ui.components.resolveTint
import com.mellaren.musicplayer.R

/**
 * Outlined button labels and the consent screen content shown on a surface.
 */
internal object PrivacyComposables {
    /**
     * Row-scoped labels for OutlinedButton content slots, drawn in the medium text size.
     */
    internal val privacyPolicyButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.privacy_policy), fontSize = getMediumTextSize())
    }

    internal val okPrivacyButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.ok), fontSize = getMediumTextSize())
    }

    /**
     * Both callbacks are empty, so actions on this consent content do nothing here.
     */
    internal val consentContent: @Composable () -> Unit = {
        ConsentScreen({}, {})
    }

    /**
     * Places the consent content on a surface coloured by the resolved tint, as the theme options content.
     */
    internal val consentSurface: @Composable () -> Unit = {
        Surface(color = MaterialTheme.colors.resolveTint(), content = consentContent)
    }
}
