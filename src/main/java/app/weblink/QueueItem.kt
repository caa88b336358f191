package app.weblink

import android.support.v4.media.session.PlaybackStateCompat

/** A row of the queue list as shown: its icon type, name and uri, with the playback details of the entry. */
data class QueueItem(
    val mediaIcon: Int,
    val name: String,
    val uri: String,
    val duration: Int = 0,
    val position: Int = 0,
    val state: Int = PlaybackStateCompat.STATE_NONE
)

/** The item may be null, so objects can exist without a row. */
class QueueObject(val item: QueueItem? = null)
