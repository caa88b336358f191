/*
 * Supplies the favorites screen's composable slots: a full-width 100dp spacer for each list item,
 * the fav_title text as title, the filled Menu icon for the empty state, and a top-bar row.
 */
package favorites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mellaren.musicplayer.R

object FavoritesComposables {
    /**
     * Every item gets the same spacer, and no item data is read.
     */
    val itemContent: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.fillMaxWidth().height(100.dp))
    }
    val titleContent: @Composable () -> Unit = {
        Text(stringResource(R.string.fav_title))
    }
    val emptyContent: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Menu,
            ""
        )
    }
    /**
     * Emits nothing, so the top bar shows no actions.
     */
    val topBarContent: @Composable RowScope.() -> Unit = {
    }
}
