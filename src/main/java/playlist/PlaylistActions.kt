package playlist

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.audio.RowEntry
import app.drive.SnackbarEvent

interface PlaylistActions {
    /**
     * A snapshot state list, so composables reading it recompose when the rows change.
     */
    val playlist: SnapshotStateList<RowEntry>
    /** True while the contents of a single playlist are shown. */
    var isPlaylistOpen: Boolean
    var uiState: SnackbarEvent
    fun isRemoveDialogShown(): Boolean
    fun showRemoveDialog(value: Boolean)
    fun isAddDialogShown(): Boolean
    fun showAddDialog(value: Boolean)
    fun setBusy(value: Boolean)
    fun isBusy(): Boolean
    fun onItemClick(position: Int)
    fun onAddToQueue(selectedOnly: Boolean, position: Int)
    fun onAddToFavorites(position: Int)
    fun onAddToPlayList(playlist: String, position: Int)
    fun onRemoveEntry(position: Int)
}

typealias PlaylistViewModelInterface = PlaylistActions
