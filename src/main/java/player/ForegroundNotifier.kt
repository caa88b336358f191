package player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

/** Pauses playback when audio becomes noisy (headphones out); registered while playing. */
class ForegroundNotifier(private val callback: SessionCallback) : BroadcastReceiver() {
	// Player unregisters on every stop, also when nothing was registered.
	private var registered = false

	fun register(context: Context) {
		// The flag makes repeated register calls harmless while already registered.
		if(registered) return
		// A system broadcast, so no export flag is needed.
		context.registerReceiver(this, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
		registered = true
	}

	fun unregister(context: Context) {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the flag guards every call.
		if(!registered) return
		context.unregisterReceiver(this)
		registered = false
	}

	/**
	 * Goes through the session callback, so a noisy event pauses the same way a user pause does.
	 */
	override fun onReceive(context: Context, intent: Intent) = callback.onPause()
}
