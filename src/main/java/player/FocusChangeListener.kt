package player

import android.media.AudioManager

/**
 * A regained focus restores the volume (and lets a pending resume play); a transient loss pauses
 * with the 30-second resume, a duckable loss lowers the volume, a permanent loss pauses for good.
 */
class FocusChangeListener(private val player: Player) : AudioManager.OnAudioFocusChangeListener {
	override fun onAudioFocusChange(focusChange: Int) {
		// Only these four codes are handled by name. Every other code, the transient gain codes
		// included, reaches stop().
		when(focusChange) {
			AudioManager.AUDIOFOCUS_GAIN -> player.restoreVolume()
			AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> player.pauseWithTimeout()
			AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> player.duck()
			AudioManager.AUDIOFOCUS_LOSS -> player.pause()
			else -> player.stop()
		}
	}
}
