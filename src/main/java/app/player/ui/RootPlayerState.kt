/*
 * Defines the player state a screen reads and the playback commands it can issue, so UI code
 * depends on this contract rather than on RootViewModel itself.
 */
package app.player.ui

import android.net.Uri
import app.drive.SnackbarEvent

interface RootPlayerState {
    fun isPlaying(): Boolean
    fun canPlay(): Boolean
    fun isRepeat(): Boolean
    fun isLoading(): Boolean
    fun isAudioGraphOn(): Boolean
    /**
     * Position and duration are in milliseconds, narrowed to Int by the implementation.
     */
    fun getPosition(): Int
    fun getDuration(): Int
    fun getTitle(): String
    fun getMediaUri(): Uri?
    fun getSongInfo(): ProgressInfo
    fun getWaveform(): ByteArray?
    fun setAudioGraph(value: Boolean)
    fun getWallpaperKey(): String?
    fun applyPlayState(playing: Boolean)
    fun skipToNext()
    fun stopPlayback()
    fun setRepeatMode(mode: Int)
    fun seekTo(position: Int)
    fun setWallpaperKey(scheme: String?)
    fun sendEvent(message: SnackbarEvent)
}
