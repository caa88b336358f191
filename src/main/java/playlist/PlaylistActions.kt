package playlist

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.audio.RowEntry
import app.drive.SnackbarEvent

interface PlaylistActions {
    fun setIndex(index: Int)
    fun setRepeatMode(value: SnackbarEvent)
    fun setShuffle(value: Boolean)
    fun seekTo(value: Int)
    fun setMuted(value: Boolean)
    fun setPlaying(value: Boolean, index: Int)
    /**
     * A snapshot state list, so composables reading it recompose when queue entries change.
     */
    fun getQueueState(): SnapshotStateList<RowEntry>
    fun hasNext(): Boolean
    val isPlaying: Boolean
}
