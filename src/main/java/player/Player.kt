package player

import kotlinx.coroutines.Dispatchers
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.mellaren.musicplayer.R
import com.mellaren.musicplayer.music.MusicService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.audio.abandonAudioFocus
import app.audio.getDatabase
import app.audio.getPreferences
import app.audio.hasRecordAudioPermission
import app.audio.isApi26OrLater
import app.audio.logContentSelect
import app.audio.requestAudioFocus
import app.recents.RecentEntry
import java.io.IOException

@TargetApi(Build.VERSION_CODES.O)
class Player(private val service: MusicService): MediaPlayer.OnErrorListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnSeekCompleteListener,
	Visualizer.OnDataCaptureListener, MediaPlayer.OnPreparedListener {
	
	private val appContext = service.applicationContext
	/**
	 * This takes the smallest supported capture size, capped at 128 bytes. A range starting at 128
	 * gives 128, and one starting at 1024 also gives 128.
	 */
	private var captureSize = Visualizer.getCaptureSizeRange()[0].run { if(this > 128) 128 else this }	//capture size for visualizer
	/**
	 * Visualizer rates are in millihertz. A maximum of 4000 gives 2000, and anything above 5000 is
	 * capped at 5000. For example, a maximum of 20000 gives 5000.
	 */
	private var captureRate = Visualizer.getMaxCaptureRate().run { if(this <= 5000) this/2 else 5000 } //sampling rate for visualizer wavedata capture
	private var visualizer: Visualizer? = null											//instance of visualizer
	private var mediaPlayer: MediaPlayer											//instance of media player
	
	private val queue = appContext.getDatabase().queueDao()								// handle to db
	private var cursor: Cursor? = null												// cursor pointer to current queue
	private var current = PlaybackInfo("")									// stores details of entry that is playing
	private var hasFocus = false
	private var loadSource: Job? = null												// the pending setDataSource of playFromCursor
	// State pushes run one at a time, off the main thread, so they reach the session in the order they were made.
	private val pushOrder = Dispatchers.IO.limitedParallelism(1)
	
	private fun release() {
		try {
			visualizer?.apply {
				// The visualizer is only touched when record-audio permission is held. Without it
				// the instance is not released here, but the reference is still cleared.
				if(hasRecordAudioPermission(appContext)) {
					if(enabled) enabled = false
					setDataCaptureListener(null, captureRate, true, false)
					release()
				}
			}
			visualizer = null
		}catch(e: IllegalStateException) { }
		try {
			mediaPlayer.release()
		}catch(e: IllegalStateException) { }
		catch(e: NullPointerException) { }
		cursor?.close()
	}
	
	private fun addToRecents(ctx: Context, name: String, uri: String, pos: Int) {
		val history = ctx.getDatabase().recentDao()											//handle to db
		service.serviceScope.launch {
			withContext(Dispatchers.IO) {
				val cursor = history.find(name, uri)
				// An existing record for the same name and uri is updated rather than duplicated,
				// with the position it was left at.
				if(cursor.size == 1) history.update(cursor[0].apply { position = pos })
				else history.insert(
					RecentEntry().apply {
						this.name = name
						this.uri = uri
						position = pos
					}
				)
				
				val allRecents = history.getAll()										//all recent records
				// Once a sixth record exists, the first record returned by getAll is deleted,
				// keeping at most 5 entries.
				if(allRecents.size > 5) history.delete(allRecents[0])					//restrict "recents" to 5 entries
			}
		}
	}
	
	// send the details in "current" to MediaSession's metadata
	private fun updateMetadata() {
		service.sessionCompat.setMetadata(
			MediaMetadataCompat.Builder().run {
				putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, current.uri)
				putString(MediaMetadataCompat.METADATA_KEY_TITLE, current.title)
				putLong(MediaMetadataCompat.METADATA_KEY_DURATION, current.duration.toLong())
				build()
			}
		)
	}
	
	// AudioFocus part
	private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager	//system audio manager
	private val focusListener = FocusChangeListener(this)											// audio focus change listener
	private val stateBuilder = PlaybackStateCompat.Builder().apply {
		setActions(PlaybackStateCompat.ACTION_PLAY)
		build()
	}		// session's state builder
	private val audioAttributes = AudioAttributes.Builder().run {									// audio attributes for player and focus request
		setUsage(AudioAttributes.USAGE_MEDIA)
		setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
		build()
	}
	private val mFocusRequest: AudioFocusRequest by lazy {
		AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
			.setAudioAttributes(audioAttributes)
			.setAcceptsDelayedFocusGain(true)
			.setWillPauseWhenDucked(true)
			.setOnAudioFocusChangeListener(focusListener)
			.build()
	}
	//AudioFocus part end
	private val handler = Handler(service.mainLooper) {
		// Tick and resume messages both use what=0, so they are told apart by arg1: 0 is a
		// progress tick, 1 is a resume after a transient focus loss.
		when(it.arg1) {
			0 -> onProgressTick()
			1 -> resumeFromPause()
		}
		true
	}
	private fun resumeFromPause() {
		if(hasFocus && current.state == PlaybackStateCompat.STATE_PAUSED) {
			setPlay()
			pushPlaybackState()
		}
	}
	
	// send the playback state to MediaSession.. called by various functions
	private fun pushPlaybackState() {
		val pState = current.state											//current.playaback state
		val pPos = current.position.toLong()											//current.position
		val pUri = current.uri													//current.uri
		
		service.serviceScope.launch(pushOrder) {
			var id = -1
			val cursor = queue.getAll()		// load the playing stack
			// If the playing uri is not in the queue, id stays -1 and is sent as the active queue
			// item id.
			for((index, i) in cursor.withIndex())	//  to set the id (index of the playing entry)
					if(i.uri == pUri) {
						id = index; break
					}
			val actions = if(pState == PlaybackStateCompat.STATE_PLAYING)					//update the mediasession's playback state
				PlaybackStateCompat.ACTION_STOP
			else
				PlaybackStateCompat.ACTION_PLAY
			
			service.sessionCompat.setPlaybackState(
				stateBuilder.setActiveQueueItemId(id.toLong())
					.setActions(actions)
					.setState(pState, pPos, 1F)
					.build()
			)
		}
	}
	
	private fun sendRepeatState() {																	//send current repeat state (called by refreshAll)
		service.sessionCompat.setExtras(Bundle().apply { putBoolean("repeat", current.repeat) })
	}
	
	private fun sendWaveform(audioData: ByteArray) {															//send waveform data to mediasession
		service.sessionCompat.setExtras(Bundle().apply { putByteArray("waveform", audioData) })
	}
	
	private fun isUriListed(u: String): Boolean {															// check if the queue contains the uri
		// On a match the cursor is left on the matching row, so the caller can play from it. If
		// nothing matches, it is rewound to the first row.
		cursor?.apply {
			if(count > 0 && moveToFirst())
			{do {
				if(u == getString(getColumnIndexOrThrow("uri")))
					return true
			}while(moveToNext())
				moveToFirst()
			}
		}
		return false
	}
	
	private val isPlaying
		get() = try { mediaPlayer.isPlaying }catch(e: IllegalStateException) { false }
	
	private fun onProgressTick() {
		if(isPlaying) {
			current.state = PlaybackStateCompat.STATE_PLAYING
			current.position = mediaPlayer.currentPosition
			// The tick reschedules itself every 1000 ms only while the player reports playing, so
			// the loop ends by itself once playback stops.
			handler.sendMessageDelayed(handler.obtainMessage(0, 0, 0), 1000)
		}
		pushPlaybackState()
	}
	
	init {
		updateMetadata()										//initialize the state
		pushPlaybackState()
		sendRepeatState()
		mediaPlayer = MediaPlayer().apply {							//initialize the mediaplayer
			setAudioAttributes(audioAttributes)
			setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK)
			setOnCompletionListener (this@Player)
			setOnSeekCompleteListener (this@Player)
			setOnErrorListener (this@Player)
			setOnPreparedListener (this@Player)
		}
		service.serviceScope.launch {
			cursor = withContext(Dispatchers.IO) { queue.getQueueCursor() }
			cursor?.moveToFirst()													// move the queue pointer to start
		}
	}
	
	//playback related methods
	private fun playFromCursor(c: Cursor, pos: Int) {
		// This drops any pending tick and any pending 30-second resume before the player is reset
		// for a new entry.
		handler.removeMessages(0)
		mediaPlayer.reset()															// reset media player
		// A cursor before the first row or past the last (for example position -1, or position ==
		// count) has no entry to play, so this is treated as an error stop.
		val outOfRange = c.position >= c.count || c.position < 0
		if(outOfRange) stop(error = true)
		else {
			val u = c.getString(c.getColumnIndexOrThrow("uri"))
			current.uri = u
			current.title = c.getString(c.getColumnIndexOrThrow("name"))
			current.position = pos
			current.duration = 0
			current.state = PlaybackStateCompat.STATE_CONNECTING
			pushPlaybackState()
			updateMetadata()
			// A newer entry drops the pending source of an older one, so the player gets one source.
			loadSource?.cancel()
			loadSource = service.serviceScope.launch {
				try {
					// The data source is set inside withContext. prepareAsync then returns at
					// once, and playback continues in onPrepared, or in onError if preparing
					// fails.
					withContext(Dispatchers.Main) { mediaPlayer.setDataSource(appContext, Uri.parse(current.uri)) }
					mediaPlayer.prepareAsync()
				} catch (e: IllegalStateException) {
					stop(error = true)
				} catch (e: IOException) {
					stop(error = true)
				} catch (e: SecurityException) {
					stop(error = true)
				}
			}
		}
	}
	// playFromCursor ends
	
	fun reloadCursor() {
		service.serviceScope.launch {
			val newCursor = withContext(Dispatchers.IO) { queue.getQueueCursor() }		// load queue
			cursor?.close()
			cursor = newCursor
			cursor!!.apply {
				if(count > 0) {
					if(current.uri != "") isUriListed(current.uri)
					else moveToFirst()
				}
				else stop()
			}
		}
	}
	
	fun pause() {
		// Clearing hasFocus here means a pending resume message will not restart playback.
		hasFocus = false
		if(current.state == PlaybackStateCompat.STATE_PLAYING) {
			mediaPlayer.pause()
			current.state = PlaybackStateCompat.STATE_PAUSED
			pushPlaybackState()
		}
	}
	
	fun restoreVolume() {
		hasFocus = true
		if(current.state == PlaybackStateCompat.STATE_PLAYING)
			mediaPlayer.setVolume(1.0F, 1.0F)
	}
	
	fun setPlay(uri: String? = null) {
		hasFocus = audioManager.requestAudioFocus(
			focusListener,
			AudioManager.STREAM_MUSIC,
			AudioManager.AUDIOFOCUS_GAIN,
			if(isApi26OrLater()) mFocusRequest
			else null
		)
		
		// Without audio focus nothing else happens: the service is not started and there is no
		// foreground notification.
		if(hasFocus) {
			service.startService(Intent(service, MusicService::class.java))
			service.sessionCompat.isActive = true
			service.noisyReceiver.register(appContext)
			service.startForeground(
				2
				, service.buildNotification(null, "", PlaybackStateCompat.STATE_NONE)
			)
			
			// A paused player is restarted in place, without re-preparing the source, when no uri is
			// given or the uri is the paused entry's. Any other uri takes the fresh start below.
			if(current.state == PlaybackStateCompat.STATE_PAUSED && (uri == null || uri == current.uri)) {	// pause and play
				current.state = PlaybackStateCompat.STATE_PLAYING
				mediaPlayer.start()
				pushPlaybackState()
				updateMetadata()
				service.updateNotification(current.uri, current.title, current.state)
				handler.sendMessageDelayed(handler.obtainMessage(0, 0, 0), 1000)
			}
			else  {																	// fresh start
				if(uri == null) {
					if(null != cursor && cursor!!.count > 0)
						// A fresh start without a uri plays the cursor's current row. It resumes
						// at current.position, which is 0 after a normal stop because current is
						// replaced.
						playFromCursor(cursor!!, current.position) // cursor will point to 1st one in queue
				}
				else {																// play the given uri from the queue
					service.serviceScope.launch {
						val newCursorQueue = withContext(Dispatchers.IO) { queue.getQueueCursor() } 	//cursor to load queue
						cursor?.close()
						cursor = newCursorQueue
						cursor!!.apply {
							// isUriListed has already moved the cursor onto the requested uri, so
							// playback starts from that row at position 0.
							if(count > 0 && isUriListed(uri)) playFromCursor(cursor!!, 0)
							else stop()
						}
					}
				}
			}
		}
	}
	
	fun next() {												// playback next in queue
		cursor?.apply {
			if(count > 0) {
				if(!moveToNext()) moveToFirst()
				playFromCursor(this, 0) // playback next;
			}
		}
	}
	
	fun previous() {											// playback prev. in queue
		cursor?.apply {
			if(count > 0) {
				if(!moveToPrevious()) moveToLast()
				playFromCursor(this, 0) // playback prev
			}
		}
	}
	fun duck() {
		// Ducking lowers the volume to 10% instead of pausing. restoreVolume sets it back to full
		// and restores hasFocus.
		hasFocus = false
		if(current.state == PlaybackStateCompat.STATE_PLAYING)
			mediaPlayer.setVolume(0.1F, 0.1F)
	}
	
	fun pauseWithTimeout() {
		hasFocus = false
		if(current.state == PlaybackStateCompat.STATE_PLAYING) {
			mediaPlayer.pause()
			// The message has what=0 and arg1=1. It fires after 30 seconds, and resumeFromPause
			// only acts if focus was regained and the state is still paused. Because of what=0,
			// any later removeMessages(0) also cancels this pending resume.
			handler.sendMessageDelayed(handler.obtainMessage(0, 1, 0), 30000) // 30 sec timeout
			current.state = PlaybackStateCompat.STATE_PAUSED
			pushPlaybackState()
		}
		else stop()
	}

	fun setRepeatMode(mode: Int) {
		// Only REPEAT_MODE_ALL turns repeat on. Any other mode turns it off.
		current.repeat = mode == PlaybackStateCompat.REPEAT_MODE_ALL
		sendRepeatState()
	}
	
	fun seekTo(p: Int) {
		// A seek is ignored unless playing. onSeekComplete then records the new position.
		if(current.state == PlaybackStateCompat.STATE_PLAYING)
			mediaPlayer.seekTo(p)
	}
	
	fun refreshAll() {									//refresh state
		updateMetadata()
		sendRepeatState()
		pushPlaybackState()
	}
	
	fun pausePlayback() {								//pause and record the entry in recents
		if(current.state == PlaybackStateCompat.STATE_PLAYING) {
			mediaPlayer.pause()
			current.state = PlaybackStateCompat.STATE_PAUSED
			pushPlaybackState()
			service.updateNotification(current.uri, current.title, current.state)
			addToRecents(appContext, current.title, current.uri, current.position)
			service.noisyReceiver.unregister(appContext)
			service.stopForeground(false)
		}
	}
	
	fun updateVisualizer(visible: Boolean) {
		if(hasRecordAudioPermission(appContext)) {
			// The visualizer runs only when the UI is visible and the "audio_graph_key" preference
			// is on. Otherwise it is disabled, not released.
			if (visible && appContext.getPreferences().getBoolean("audio_graph_key", false)) {
				try {
					if (visualizer == null) {
						// The visualizer is bound to this player's audio session and created once.
						// Later calls only enable it.
						visualizer = Visualizer(mediaPlayer.audioSessionId)
						visualizer?.captureSize = captureSize
						visualizer?.setDataCaptureListener(this, captureRate, true, false)
					}
					visualizer?.apply { if (!enabled) enabled = true }
				} catch(e: IllegalStateException) { }
				 catch(e: java.lang.RuntimeException) { }
			}
			else try { visualizer?.apply { if(enabled) enabled = false } } catch(e: IllegalStateException) { }
		}
	}
	
	fun stop(release: Boolean = false, error: Boolean = false) {
		handler.removeMessages(0)
		// reset can throw if the player is in an invalid state. That is logged and the stop
		// continues, so focus, the receiver and the foreground state are still released.
		try { mediaPlayer.reset() } catch(e: IllegalStateException) {
			logContentSelect(appContext, "reset_ise", "")
		}
		if(error) {
			current.state = PlaybackStateCompat.STATE_ERROR
			pushPlaybackState()
			service.updateNotification(
				current.uri,
				" [ ${appContext.getString(R.string.error)} ] ${current.title}",
				current.state
			)
			cursor?.apply {
				// After an error the cursor moves past the failing entry, wrapping to the first
				// row, so the next play request does not retry the same entry.
				if(!isClosed && count > 0 && !moveToNext()) moveToFirst()
			}													// prepare for next in case of user try to start playback
		}
		
		else {
			current.state = PlaybackStateCompat.STATE_NONE
			// NONE is pushed before current is replaced, so the session still receives the last
			// uri and position with the stopped state.
			pushPlaybackState()
			current = PlaybackInfo("")							// release variable
			service.updateNotification(current.uri, current.title, current.state)
			cursor?.apply {
				if(!isClosed && count > 0 && !moveToNext()) moveToFirst()
			}
		}
		audioManager.abandonAudioFocus(focusListener, if(isApi26OrLater()) mFocusRequest else null)
		visualizer?.apply { if(enabled) enabled = false }
		service.noisyReceiver.unregister(appContext)
		service.stopSelf()
		service.sessionCompat.isActive = false
		service.stopForeground(false)
		// release() closes the cursor and frees the player, so after stop(release = true) this
		// Player must not be used again.
		if(release) release()
	}
	
	//callbacks
	override fun onCompletion(player: MediaPlayer?) {					// MP.OnCompletionListener interface members
		cursor?.apply {
			if(count > 0) {
				// The queue wraps to its first entry only when repeat is on. Otherwise reaching
				// the end stops playback.
				if(moveToNext()) playFromCursor(this, 0)	// playback next in queue
				else {
					if(current.repeat) {
						if(moveToFirst()) playFromCursor(this, 0)	//  cursor will point to 1st one in queue
					}
					else stop()
				}
			}
		}
	}
	
	override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
		stop(error = true)
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true
	}
	
	override fun onPrepared(player: MediaPlayer?) {
		try { mediaPlayer.start() }
		catch(e: IllegalStateException) { stop(error = true); return }
		
		current.apply {
			addToRecents(appContext, title, uri, 0)
			// A saved position (for example from a resumed entry) is applied only after start,
			// because the player must be prepared before seeking.
			if(position > 0) {
				mediaPlayer.seekTo(position)
			}
			state = PlaybackStateCompat.STATE_PLAYING
			duration = mediaPlayer.duration
		}
		updateMetadata()
		pushPlaybackState()
		service.updateNotification(current.uri, current.title, current.state)
		handler.sendMessageDelayed(handler.obtainMessage(0, 0, 0), 1000)
	}
	
	override fun onSeekComplete(mp: MediaPlayer?) {
		if(current.state == PlaybackStateCompat.STATE_PLAYING)
			current.position = mediaPlayer.currentPosition
		pushPlaybackState()
	}
	
	override fun onWaveFormDataCapture(visualizer: Visualizer, waveform: ByteArray, samplingRate: Int) {
		// Waveform data is forwarded only while playing, so a paused track sends no frames.
		if(current.state == PlaybackStateCompat.STATE_PLAYING) sendWaveform(waveform)
	}
	
	override fun onFftDataCapture(visualizer: Visualizer, fft: ByteArray, samplingRate: Int) {
	}
}
