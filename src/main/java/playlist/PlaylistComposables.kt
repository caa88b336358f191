/*
 * Holds ready-made composable lambdas for the playlist screen as object properties. Each lambda is
 * created once and can be passed straight into slot parameters.
 */
package playlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope
import com.mellaren.musicplayer.R

object PlaylistComposables {

    /**
     * Draws a blank full-width row 100 dp tall inside a lazy list item.
     */
    val itemContent: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp)
        )
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    val queueIcon: @Composable () -> Unit = {
        Icon(painterResource(id = R.drawable.ic_24_fab_queue), contentDescription = null, tint = Color.White)
    }

    /**
     * The title is resolved from resources during composition, so it follows the current
     * configuration.
     */
    val playlistTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.playlist_title))
    }

    val menuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Menu,
            contentDescription = ""
        )
    }

    /**
     * These lambdas draw nothing and fill required slots with empty content.
     */
    val topAppBar: @Composable RowScope.() -> Unit = {}
    val emptyContent: @Composable () -> Unit = {}
}
