package player

import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat

/** Turns the media session's transport controls into Player calls. */
class SessionCallback(private val player: Player) : MediaSessionCompat.Callback() {
	override fun onPlay() = player.setPlay()

	// The media id is the uri of a queued entry.
	override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) = player.setPlay(mediaId)

	// A pause from the user also records the entry in recents.
	override fun onPause() = player.pausePlayback()

	override fun onStop() = player.stop()

	override fun onSkipToNext() = player.next()

	override fun onSkipToPrevious() = player.previous()

	/**
	 * toInt keeps the low 32 bits, so a position above Int.MAX_VALUE ms (about 24.8 days) wraps
	 * around.
	 */
	override fun onSeekTo(pos: Long) = player.seekTo(pos.toInt())

	override fun onSetRepeatMode(repeatMode: Int) = player.setRepeatMode(repeatMode)

	override fun onCustomAction(action: String?, extras: Bundle?) {
		// Unknown or null actions are ignored. Missing extras or a missing flag turn the
		// visualizer off.
		when(action) {
			"req_content_change" -> player.reloadCursor()			// the queue changed
			"req_music_state" -> player.refreshAll()				// send the current state again
			"req_visualizer" -> player.updateVisualizer(extras?.getBoolean("graph_enable") ?: false)
		}
	}
}
