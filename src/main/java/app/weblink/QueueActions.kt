/*
 * Defines what the queue list needs from its view model: the rows, the busy flag, the two dialog
 * flags and a one-shot message. Every index argument is a position in getQueue(). QueueScreen
 * posts each message and then sets it to Dismissed.
 */
package app.weblink

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.drive.SnackbarEvent

/** The play queue's state and actions as its screen reads them. */
interface QueueActions {
    /**
     * A snapshot state list, so adding or removing rows recomposes queueList.
     */
    fun getQueue(): SnapshotStateList<QueueItem>
    fun isBusy(): Boolean
    fun setBusy(value: Boolean)
    fun getMessage(): SnackbarEvent
    fun setMessage(value: SnackbarEvent)
    fun isPlaylistDialogShown(): Boolean
    fun setPlaylistDialogShown(value: Boolean)
    fun isRemoveDialogShown(): Boolean
    fun setRemoveDialogShown(value: Boolean)
    fun playItem(index: Int)
    fun removeEntry(index: Int)
    fun addToPlaylist(playlist: String, index: Int)
    fun addToFavorites(index: Int)
    fun onSeekTo(position: Int)
    fun setPlayback(play: Boolean, id: String?)
}
