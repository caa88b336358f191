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
 * Outlined button labels and the theme options content shown on a surface.
 */
object OutlinedButtonComposables {
    /**
     * Label lambdas for OutlinedButton content slots, both in the medium text size.
     */
    val cancelOutlinedButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel), fontSize = getMediumTextSize())
    }
    val okOutlinedButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.ok), fontSize = getMediumTextSize())
    }

    /**
     * Both reset callbacks are empty, so choices made in this content trigger no reset.
     */
    val themeOptions: @Composable () -> Unit = {
        ThemeContent({}, {})
    }

    /**
     * Puts the theme options on the resolved tint colour, the same surface colour used by the
     * permission dialog.
     */
    val themeOptionsSurface: @Composable () -> Unit = {
        Surface(color = MaterialTheme.colors.resolveTint(), content = themeOptions)
    }
}
