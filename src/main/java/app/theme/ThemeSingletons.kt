/*
 * Supplies fixed composable lambdas for a theme screen's spacer, labels and icons. Each one is
 * created once, when the object initializes, so every caller receives the same lambda instance.
 */
package app.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mellaren.musicplayer.R

object ThemeSingletons {
    /**
     * Draws only a blank space that fills the item's width and is 100 dp tall.
     */
    val themeItemContent: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.fillMaxWidth().height(100.dp)) }

    /**
     * The label is resolved from a string resource during composition, so it follows the current
     * locale.
     */
    val selectBackgroundText: @Composable () -> Unit =
        {
            Text(
                stringResource(id = R.string.select_background)
            )
        }

    /**
     * Draws a back arrow; the empty content description leaves it unlabeled
     * for accessibility services.
     */
    val backArrowIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = ""
            )
        }

    /**
     * Like the back arrow, it has an empty content description. It is drawn from a drawable
     * resource through painterResource.
     */
    val optionsIcon: @Composable () -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_24_options),
                contentDescription = ""
            )
        }

    /**
     * Its receiver is RowScope, so it can only be invoked inside a Row-based slot.
     */
    val resetBackgroundItem: @Composable RowScope.() -> Unit =
        {
            Text(
                stringResource(id = R.string.reset_background)
            )
        }

    /**
     * Draws nothing, for slots that require a composable but should show no content.
     */
    val emptyContent: @Composable () -> Unit =
        { }
}
