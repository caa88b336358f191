package app.weblink

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.drive.SnackbarEvent

/** The play queue's state and actions as its screen reads them. */
interface Cancellation {
    fun getQueue(): SnapshotStateList<QueueItem>
    fun isBusy(): Boolean
    fun setBusy(value: Boolean)
    fun getMessage(): SnackbarEvent
    fun setMessage(value: SnackbarEvent)
    /** True while the add-to-playlist dialog is shown. */
    fun getShowProgress(): Boolean
    fun setShowProgress(value: Boolean)
    /** True while the remove dialog is shown. */
    fun getShowError(): Boolean
    fun setShowError(value: Boolean)
    fun playItem(index: Int)
    fun removeEntry(index: Int)
    fun addToPlaylist(playlist: String, index: Int)
    fun addToFavorites(index: Int)
    fun onSeekTo(position: Int)
    fun setPlayback(play: Boolean, id: String?)
}
