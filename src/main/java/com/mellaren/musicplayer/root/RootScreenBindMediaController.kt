package com.mellaren.musicplayer.root

import android.support.v4.media.session.MediaControllerCompat
import app.player.ui.RootViewModel
import com.mellaren.musicplayer.activities.MainActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Hands a connected controller to the view model, registers the view model's
 * callback on the session's controller and switches the visualizer on.
 */
internal class RootScreenBindMediaController(
    private val mediaController: MediaControllerCompat?,
    private val viewModel: RootViewModel,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    /**
     * A null controller leaves the view model untouched, so neither the controller nor the
     * visualizer is set.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        mediaController?.let { controller ->
            viewModel.setMediaController(controller)
            // The callback goes on the activity's controller, not the passed one; if that is
            // null, the visualizer is still switched on.
            activity.model.mediaController?.registerCallback(viewModel.getControllerCallback())
            viewModel.setVisualizerEnabled(true)
        }
    }
}
