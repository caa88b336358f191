/*
 * Holds composable lambdas for the player UI: two render nothing, and one previews the player
 * layout from fixed in-memory state. progressPreviewLambda wraps waveformPreviewLambda in a
 * Surface. waveformPreviewLambda reads the local Context and passes a PreviewWaveformState, zero
 * padding and two no-op callbacks to MainDrawer().playerLayout. PreviewWaveformState keeps each
 * value in Compose state, so its setters cause readers to recompose, while its playback commands
 * do nothing.
 */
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

    /**
     * The body reads waveformPreviewLambda only when composed, after the object is fully
     * initialized, so declaring this property above it does not leave a null reference.
     */
    val progressPreviewLambda: @Composable () -> Unit = {
        Surface(content = waveformPreviewLambda)
    }

    val waveformPreviewLambda: @Composable () -> Unit = {
        val context = LocalContext.current

        MainDrawer().playerLayout(PreviewWaveformState(context), PaddingValues(0.dp), { }, { })
    }

    /**
     * Stands in for RootPlayerState with fixed values: playing, not loading, repeat off, audio
     * graph on, no media URI or wallpaper key, and the waveform taken from WaveTable.table.
     */
    private class PreviewWaveformState(private val context: Context) : RootPlayerState {
        private val event = mutableStateOf<SnackbarEvent>(
            SnackbarEvent.Dismissed()
        )

        private val loading = mutableStateOf(false)
        private val playing = mutableStateOf(true)
        private val position = mutableStateOf(30_000)
        /**
         * Resolved once at construction, which is why the class needs the Context taken from
         * LocalContext.
         */
        private val songTitle = mutableStateOf(context.getString(R.string.song))
        private val duration = mutableStateOf(100_000)
        private val imageUri = mutableStateOf<Uri?>(null)
        private val progress = mutableStateOf(ProgressInfo("", ""))
        private val repeat = mutableStateOf(false)
        private val waveform = mutableStateOf<ByteArray?>(WaveTable.table)
        private val audioGraph = mutableStateOf(true)
        private val wallpaperKey = mutableStateOf<String?>(null)

        override fun isAudioGraphOn(): Boolean =
            audioGraph.value
        /**
         * Setters write Compose state, so composables reading the matching getter recompose with
         * the new value.
         */
        override fun setAudioGraph(value: Boolean) {
            audioGraph.value = value
        }

        override fun isPlaying(): Boolean =
            playing.value

        override fun isLoading(): Boolean =
            loading.value

        override fun getWallpaperKey(): String? =
            wallpaperKey.value
        override fun setWallpaperKey(value: String?) {
            wallpaperKey.value = value
        }

        override fun sendEvent(message: SnackbarEvent) {
            event.value = message
        }

        override fun canPlay(): Boolean =
            true

        override fun getTitle(): String =
            songTitle.value

        /**
         * Position 30,000 of 100,000, so the preview sits at 30% progress.
         */
        override fun getDuration(): Int =
            duration.value

        override fun getPosition(): Int =
            position.value

        override fun isRepeat(): Boolean =
            repeat.value

        override fun getWaveform(): ByteArray? =
            waveform.value

        override fun getSongInfo(): ProgressInfo =
            progress.value

        override fun getMediaUri(): Uri? =
            imageUri.value

        /**
         * Playback commands are no-ops, so position, play state and repeat keep their initial
         * values for the whole preview.
         */
        override fun seekTo(position: Int) {}

        override fun applyPlayState(playing: Boolean) {}

        override fun setRepeatMode(repeatMode: Int) {}

        override fun stopPlayback() {}

        override fun skipToNext() {}
    }
}
