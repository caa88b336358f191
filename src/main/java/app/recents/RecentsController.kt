package app.recents

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.audio.RowEntry

/** State and actions of the recents list as seen by the UI. */
interface RecentsController {
    val entries: SnapshotStateList<RowEntry>
    val isLoading: Boolean
    fun onItemClick(position: Int)
    fun showRemoveDialog(show: Boolean)
}
