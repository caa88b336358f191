package favorites

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.audio.RowEntry
import app.drive.SnackbarEvent

/** What the favorites screens read from and do through their view model. */
interface FavoritesActions {
    /**
     * A SnapshotStateList, so composables reading it recompose when entries are added or removed.
     */
    val favorites: SnapshotStateList<RowEntry>
    /** The event handed to the host (snackbar, share, back to the player). */
    var event: SnackbarEvent
    var isLoading: Boolean
    var isPlaylistDialogShown: Boolean
    var isRemoveDialogShown: Boolean
    fun onRemoveEntry(index: Int)
    fun onAddToPlayList(playlist: String, index: Int)
    fun onItemClick(index: Int)
    fun onAddToQueue(playNow: Boolean, index: Int)
}
