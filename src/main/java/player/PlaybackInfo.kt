package player

import android.support.v4.media.session.PlaybackStateCompat

/** What the player keeps of the entry playing: its uri and title, where it is, how long it lasts, its state and the repeat flag. */
class PlaybackInfo(
	var uri: String,
	var title: String = "",
	var position: Int = 0,
	var duration: Int = 0,
	var state: Int = PlaybackStateCompat.STATE_NONE,
	var repeat: Boolean = false
)
