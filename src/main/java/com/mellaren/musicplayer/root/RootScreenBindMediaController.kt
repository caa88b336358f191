package com.mellaren.musicplayer.root

import android.support.v4.media.session.MediaControllerCompat
import com.mellaren.musicplayer.activities.MainActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Hands a connected controller to the view model, registers the view model's
 * callback on the session's controller and marks the view model as connected.
 */
internal class RootScreenBindMediaController(
    private val mediaController: MediaControllerCompat?,
    private val viewModel: RootViewModel,
    private val activity: MainActivity
) : suspend CoroutineScope.() -> Unit {

    /**
     * A null controller leaves the view model untouched, so neither the controller nor the
     * connected flag is set.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        mediaController?.let { controller ->
            viewModel.setMediaController(controller)
            // The callback goes on the session holder's controller, not the passed one; if that is
            // null, the view model is still marked connected.
            activity.sessionHolder().mediaController()?.registerCallback(viewModel.callback)
            viewModel.setConnected(true)
        }
    }
}
