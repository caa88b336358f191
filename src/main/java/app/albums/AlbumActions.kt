package app.albums

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.audio.RowEntry
import app.drive.SnackbarEvent

/**
 * Actions a list screen invokes on the album view model; positions are indexes into items.
 */
interface AlbumActions {

    val items: SnapshotStateList<RowEntry>

    var isLoading: Boolean

    var event: SnackbarEvent

    var isSelectionMode: Boolean

    /** True while the list shows every album, false while it shows one album's tracks. */
    val isTopLevel: Boolean

    fun onItemClick(position: Int)

    fun onAddToFavorites(position: Int)

    fun onAddToQueue(collapse: Boolean, position: Int)
}
