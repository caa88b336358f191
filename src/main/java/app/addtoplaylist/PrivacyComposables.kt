package app.addtoplaylist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.ui.components.getMediumTextColor
import com.mellaren.musicplayer.R

/**
 * Outlined button labels and the consent screen content shown on a surface.
 */
internal object PrivacyComposables {
    /**
     * Row-scoped labels for OutlinedButton content slots, drawn in the medium text colour.
     */
    internal val privacyPolicyButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.privacy_policy), color = getMediumTextColor())
    }

    internal val okPrivacyButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.ok), color = getMediumTextColor())
    }

    /**
     * Both callbacks are empty, so actions on this consent content do nothing here.
     */
    internal val privacyRow: @Composable () -> Unit = {
        ShowConsentScreen(onPrivacyScreen = {}, onConsentScreen = {})
    }

    /**
     * Places the consent content on a surface coloured by the theme colours' n().
     */
    internal val privacyText: @Composable () -> Unit = {
        Surface(color = MaterialTheme.colors.n(), content = privacyRow)
    }
}
