/*
 * Connects a media session controller to Compose UI state by keeping each player value in
 * observable state, updating it from controller callbacks and turning UI commands into
 * transport-control calls. Incoming state flows only once the callback from getControllerCallback
 * is registered with a controller. Commands need a controller from attachController or
 * setMediaController and are dropped after releaseController. Metadata changes publish title,
 * duration, URI and queue position together from a coroutine. Playback-state changes write
 * playing, position and loading directly.
 */
package app.player.ui

import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.compose.material.SnackbarDuration
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mellaren.musicplayer.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import app.drive.SnackbarEvent
import app.audio.getPreferences
import app.audio.getQueuePositionAndSize
import app.audio.getTrackInfo
import app.audio.hasReadStoragePermission
import app.audio.isQueueEmpty

class RootViewModel(private val app: Application) : AndroidViewModel(app), RootPlayerState {

    /**
     * Null before a controller is supplied and again after releaseController, and every command
     * goes through ?. so calls made meanwhile do nothing.
     */
    private var mediaController: MediaControllerCompat? = null
    /**
     * Starts as Dismissed and is replaced by timed messages from the error callback,
     * applyPlayState or sendEvent.
     */
    private val snackbarMessage = mutableStateOf<SnackbarEvent>(SnackbarEvent.Dismissed())
    private val loading = mutableStateOf(false)
    private val playing = mutableStateOf(false)
    private val position = mutableStateOf(0)
    /**
     * A placeholder from resources until the first metadata change publishes a real title.
     */
    private val title = mutableStateOf(app.getString(R.string.song))
    private val duration = mutableStateOf(0)
    private val mediaUri = mutableStateOf<Uri?>(null)
    private val songInfo = mutableStateOf(ProgressInfo())
    private val repeat = mutableStateOf(false)
    private val waveform = mutableStateOf<ByteArray?>(null)
    private val audioGraph = mutableStateOf(false)
    /** The queue lookup of the latest metadata change. */
    private var metadataUpdate: Job? = null
    /**
     * Read once from the stored preference, and setWallpaperKey changes only this in-memory value
     * without writing the preference back.
     */
    private val wallpaperKey = mutableStateOf<String?>(app.getPreferences().getString("wallpaper_key", null))

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onExtrasChanged(args: Bundle?) {
            super.onExtrasChanged(args)
            if (args == null) return
            // Repeat is checked first, so a bundle carrying both keys updates only repeat and its
            // waveform is ignored.
            if (args.containsKey("repeat")) {
                repeat.value = args.getBoolean("repeat")
            } else if (args.containsKey("waveform")) {
                // A missing or null byte array keeps the previous waveform.
                args.getByteArray("waveform")?.let { waveform.value = it }
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            if (metadata == null) return
            val uri: String = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
            var title: String = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            var duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
            var mediaUri: Uri? = null
            // An empty URI means there is no current track, so title and duration are blanked,
            // mediaUri stays null and no track lookup runs.
            if (uri == "") {
                title = ""
                duration = 0L
            } else {
                getTrackInfo(app, uri).let { (trackUri, subtitle, trackTitle) ->
                    mediaUri = trackUri
                    // Example: track title "Song" and subtitle "Live" give "Song [Live]". A null
                    // track title falls back to the metadata title, and a null subtitle adds
                    // nothing.
                    title = "${trackTitle ?: title}${if (subtitle != null) " [$subtitle]" else ""}"
                }
            }
            // Loading clears at once, without waiting for the queue lookup below.
            loading.value = false
            // All four fields are published together after the queue lookup finishes, so the UI
            // never shows a new title with an old duration.
            // A newer change cancels the lookup still running, so an older one cannot land last.
            metadataUpdate?.cancel()
            // The launch publishes the local values computed above. releaseController also cancels
            // it, and in that case nothing from this change is published.
            metadataUpdate = viewModelScope.launch {
                val songInfo: ProgressInfo = app.getQueuePositionAndSize(uri)
                this@RootViewModel.title.value = title
                this@RootViewModel.duration.value = duration.toInt()
                this@RootViewModel.mediaUri.value = mediaUri
                this@RootViewModel.songInfo.value = songInfo
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)
            if (state == null) return
            // States not listed here, such as buffering or stopped, leave every field unchanged.
            when (val currentState = state.state) {
                PlaybackStateCompat.STATE_NONE -> {
                    playing.value = false
                    position.value = 0
                    loading.value = false
                }

                PlaybackStateCompat.STATE_PLAYING,
                PlaybackStateCompat.STATE_PAUSED,
                    -> {
                    // Playing and paused share this branch, and playing is true only for
                    // STATE_PLAYING. The reported position is kept, e.g. 42000 for 42 s into the
                    // track.
                    playing.value = currentState == PlaybackStateCompat.STATE_PLAYING
                    position.value = state.position.toInt()
                    loading.value = false
                }

                // Turning loading on makes canPlay false until a later state or setMediaController
                // clears it.
                PlaybackStateCompat.STATE_CONNECTING -> {
                    playing.value = false
                    position.value = 0
                    loading.value = true
                }

                PlaybackStateCompat.STATE_ERROR -> {
                    snackbarMessage.value = SnackbarEvent.Timed(
                        message = app.getString(R.string.play_error),
                        duration = SnackbarDuration.Short,
                    )
                    playing.value = false
                    position.value = 0
                    loading.value = false
                }
            }
        }
    }

    override fun isPlaying(): Boolean = playing.value
    /**
     * Needs storage permission and no load in progress, so it is false during STATE_CONNECTING
     * even with permission granted.
     */
    override fun canPlay(): Boolean = app.hasReadStoragePermission() && !isLoading()
    override fun isRepeat(): Boolean = repeat.value
    override fun isLoading(): Boolean = loading.value
    override fun isAudioGraphOn(): Boolean = audioGraph.value
    override fun getPosition(): Int = position.value
    override fun getDuration(): Int = duration.value
    override fun getTitle(): String = title.value
    override fun getMediaUri(): Uri? = mediaUri.value
    override fun getSongInfo(): ProgressInfo = songInfo.value
    override fun getWaveform(): ByteArray? = waveform.value
    override fun setAudioGraph(value: Boolean) {
        audioGraph.value = value
    }

    override fun getWallpaperKey(): String? = wallpaperKey.value
    /**
     * The argument is the current playing state rather than the wanted one, so true pauses and
     * false plays. Before playing, the queue is checked in a coroutine, and an empty queue shows a
     * snackbar instead.
     */
    override fun applyPlayState(playing: Boolean) {
        if (!playing) viewModelScope.launch {
            if (!app.isQueueEmpty()) mediaController?.transportControls?.play()
            else snackbarMessage.value = SnackbarEvent.Timed(
                app.getString(R.string.click_music_folders),
                SnackbarDuration.Short,
            )
        } else mediaController?.transportControls?.pause()
    }

    override fun skipToNext() {
        mediaController?.transportControls?.skipToNext()
    }

    override fun stopPlayback() {
        mediaController?.transportControls?.stop()
    }

    override fun setRepeatMode(mode: Int) {
        mediaController?.transportControls?.setRepeatMode(mode)
    }

    override fun seekTo(position: Int) {
        mediaController?.transportControls?.seekTo(position.toLong())
    }

    override fun setWallpaperKey(scheme: String?) {
        wallpaperKey.value = scheme
    }

    /**
     * Always returns the same instance, so one object can be both registered and unregistered.
     */
    fun getControllerCallback(): MediaControllerCompat.Callback = controllerCallback
    fun getApp() = app
    fun getSnackbarMessage() = snackbarMessage.value
    /**
     * After this, commands become no-ops until a new controller is supplied.
     */
    fun releaseController() {
        mediaController = null
        // Cancels the pending launches only; the scope stays usable after the next resume.
        viewModelScope.coroutineContext.cancelChildren()
    }

    override fun sendEvent(message: SnackbarEvent) {
        snackbarMessage.value = message
    }

    /**
     * Unlike attachController, this clears loading and does not request the session state.
     */
    fun setMediaController(compat: MediaControllerCompat?) {
        mediaController = compat
        loading.value = false
    }

    /**
     * These setters bypass the callback path, so the next matching controller event overwrites
     * what they set.
     */
    fun setMediaUri(uri: Uri?) {
        mediaUri.value = uri
    }

    fun setSongInfo(info: ProgressInfo) {
        songInfo.value = info
    }

    fun setLoading(value: Boolean) {
        loading.value = value
    }

    fun setPlaying(value: Boolean) {
        playing.value = value
    }

    fun setRepeat(value: Boolean) {
        repeat.value = value
    }

    fun setPosition(value: Int) {
        position.value = value
    }

    fun setDuration(value: Int) {
        duration.value = value
    }

    fun setTitle(value: String) {
        title.value = value
    }

    /**
     * Only sends the request to the session and leaves audioGraph unchanged, since setAudioGraph
     * tracks that separately.
     */
    fun setVisualizerEnabled(value: Boolean) {
        Bundle().apply {
            putBoolean("graph_enable", value)
        }.let { mediaController?.transportControls?.sendCustomAction("req_visualizer", it) }
    }

    fun setWaveform(bytes: ByteArray?) {
        waveform.value = bytes
    }

    /**
     * Asks the session for its current state right after attaching, and sends nothing when the
     * controller is null.
     */
    fun attachController(compat: MediaControllerCompat?) {
        mediaController = compat
        mediaController?.transportControls?.sendCustomAction("req_music_state", null)
    }
}
