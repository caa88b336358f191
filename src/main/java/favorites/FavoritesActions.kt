package favorites

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.audio.RowEntry
import app.drive.SnackbarEvent

/** What the favorites screens read from and do through their view model. */
interface FavoritesActions {
    val favorites: SnapshotStateList<RowEntry>
    /** The event handed to the host (snackbar, share, back to the player). */
    var event: SnackbarEvent
    var isLoading: Boolean
    val isReady: Boolean
    /** True while the add-to-playlist dialog is shown. */
    var isSelectionMode: Boolean
    /** True while the remove dialog is shown. */
    var isBusy: Boolean
    fun onRemoveEntry(index: Int)
    fun onAddToPlayList(playlist: String, index: Int)
    fun onItemClick(index: Int)
    fun onAddToQueue(playNow: Boolean, index: Int)
}

typealias FavoritesListState = FavoritesActions
