package app.player.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.audio.WaveTable
import app.drive.SnackbarEvent
import com.mellaren.musicplayer.R

/**
 * Shared composable lambdas of the player UI.
 */
object ComposableSingletons {

    val emptyContentLambda: @Composable () -> Unit = {}

    val placeholderContentLambda: @Composable () -> Unit = {}

    val progressPreviewLambda: @Composable () -> Unit = {
        Surface(content = waveformPreviewLambda)
    }

    val waveformPreviewLambda: @Composable () -> Unit = {
        val context = LocalContext.current

        MainDrawer().drawerLayout(PreviewWaveformState(context), PaddingValues(0.dp), { }, { })
    }

    /**
     * Fixed in-memory RootPlayerState for the preview; every command method is a no-op and the
     * values never change unless a setter is called.
     */
    private class PreviewWaveformState(private val context: Context) : RootPlayerState {
        private val mode = mutableStateOf<SnackbarEvent>(
            SnackbarEvent.Dismissed()
        )

        private val visible = mutableStateOf(false)
        private val animated = mutableStateOf(true)
        private val durationMs = mutableStateOf(30_000)
        private val songTitle = mutableStateOf(context.getString(R.string.song))
        private val sampleLimit = mutableStateOf(100_000)
        private val imageUri = mutableStateOf<Uri?>(null)
        private val progress = mutableStateOf(ProgressInfo("", ""))
        private val hasError = mutableStateOf(false)
        /**
         * Supplies WaveTable.table as the waveform so the drawer has bytes to render.
         */
        private val artwork = mutableStateOf<ByteArray?>(WaveTable.table)
        private val playing = mutableStateOf(true)
        private val label = mutableStateOf<String?>(null)

        override fun isAudioGraphOn(): Boolean =
            playing.value
        override fun setAudioGraph(value: Boolean) {
            playing.value = value
        }

        /**
         * isPlaying reads animated, while isPreparing reads and writes playing; the two flags are
         * separate.
         */
        override fun isPlaying(): Boolean =
            animated.value

        override fun isLoading(): Boolean =
            visible.value

        override fun getWallpaperKey(): String? =
            label.value
        override fun setWallpaperKey(value: String?) {
            label.value = value
        }

        override fun sendEvent(message: SnackbarEvent) {
            mode.value = message
        }

        /**
         * Always true, so controls that check canPlay render enabled.
         */
        override fun canPlay(): Boolean =
            true

        override fun getTitle(): String =
            songTitle.value

        /**
         * duration reads sampleLimit (100,000) and position reads durationMs (30,000), so the
         * preview sits at 30% progress.
         */
        override fun getDuration(): Int =
            sampleLimit.value

        override fun getPosition(): Int =
            durationMs.value

        override fun isRepeat(): Boolean =
            hasError.value

        override fun getWaveform(): ByteArray? =
            artwork.value

        override fun getSongInfo(): ProgressInfo =
            progress.value

        override fun getMediaUri(): Uri? =
            imageUri.value

        override fun seekTo(position: Int) {}

        override fun applyPlayState(playing: Boolean) {}

        override fun setRepeatMode(repeatMode: Int) {}

        override fun stopPlayback() {}

        override fun skipToNext() {}
    }
}
