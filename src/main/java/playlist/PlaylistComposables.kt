package playlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.lazy.LazyItemScope
import com.mellaren.musicplayer.R

object PlaylistComposables {

    /**
     * Renders only a full-width 100 dp spacer; nothing from the item scope is read.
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
        Icon(painterResource(id = R.drawable.ic_24_fab_queue), contentDescription = null, tint = u0.c0_2.b.f())
    }

    val playlistTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.playlist_title))
    }

    /**
     * Despite the name, this draws an icon and no text.
     */
    val emptyText: @Composable () -> Unit = {
        Icon(
            imageVector = c0.c_2.a(b0.a_2.a),
            contentDescription = ""
        )
    }

    /**
     * Both slots are no-ops: composing them emits nothing.
     */
    val topAppBar: @Composable RowScope.() -> Unit = {}
    val emptyContent: @Composable () -> Unit = {}
}
