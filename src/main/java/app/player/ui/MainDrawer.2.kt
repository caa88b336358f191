package app.player.ui

import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.mellaren.musicplayer.R
import app.drive.MainScreenHost
import app.drive.SnackbarEvent
import utils.hasReadStoragePermission
import utils.logScreenView

internal class LifecycleEffect(
    private val host: MainScreenHost,
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: RootViewModel,
    private val compat: MediaControllerCompat?,
) : Function1<DisposableEffectScope, DisposableEffectResult> {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Replaces whatever the previous route left in the main and top-bar slots before this
        // route's observer is registered.
        host.model.setMainContent(ComposableSingletons.EmptyContentLambda)
        host.model.setTopBarContent(ComposableSingletons.PlaceholderContentLambda)
        context.logScreenView("root_route")
        // Controller wiring follows the lifecycle: it is attached on resume, and on pause the
        // visualizer is switched off, the callback handed over, and the controller dropped.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.setMediaController(host.model.mediaController)
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                // The visualizer request goes through the current controller, so it must run
                // before releaseController clears it.
                viewModel.setVisualizerEnabled(false)
                compat?.let { host.activity.controller?.f(viewModel.getControllerCallback()) }
                viewModel.releaseController()
            }
        }
        // The observer is registered here and removed in ListenerDisposable, so leaving the
        // composition never leaves it attached to the owner.
        lifecycleOwner.lifecycle.a(observer)
        return ListenerDisposable(lifecycleOwner, observer)
    }

    /**
     * Disposable returned to DisposableEffect; dispose detaches the same observer instance that
     * was registered.
     */
    private class ListenerDisposable(
        private val owner: LifecycleOwner,
        private val observer: LifecycleEventObserver,
    ) : DisposableEffectResult {
        override fun dispose() {
            owner.lifecycle.c(observer)
        }
    }
}

@Composable
internal fun RootEffectsCoroutine(
    compat: MediaControllerCompat?,
    viewModel: RootViewModel,
    host: MainScreenHost,
) {
    // Keyed on compat, so a new controller restarts the effect; a null compat does nothing.
    LaunchedEffect(compat) {
        compat?.let {
            viewModel.attachController(it)
            // Attach first so the controller is set before the callback is registered and the
            // visualizer request is sent through it.
            host.activity.controller?.c(viewModel.getControllerCallback())
            viewModel.setVisualizerEnabled(true)
        }
    }
}

internal class ToggleExpandedAction(
    private val visible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        visible.setVisible(!visible.isVisible())
    }
}

internal class CollapseAction(
    private val visible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        visible.setVisible(false)
    }
}

/**
 * Every transport action below is a no-op unless canPlay() holds, meaning storage permission is
 * granted and nothing is loading.
 */
internal class StopIfReadyAction(
    private val viewModel: RootPlayerState,
) : () -> Unit {
    override fun invoke() {
        if (viewModel.canPlay()) viewModel.stopPlayback()
    }
}

internal class StorageCheckAction(
    private val viewModel: RootPlayerState,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // When playback is not allowed, a snackbar appears only if the cause is missing storage
        // permission; while loading, the tap is ignored.
        if (viewModel.canPlay()) {
            viewModel.applyPlayState(viewModel.isPlaying())
        } else if (!context.hasReadStoragePermission()) {
            viewModel.setSnackbarMessage(
                SnackbarEvent.Plain(
                    message = context.getString(R.string.storage_permission_snack),
                ),
            )
        }
    }
}

internal class PauseIfReadyAction(
    private val viewModel: RootPlayerState,
) : () -> Unit {
    override fun invoke() {
        if (viewModel.canPlay()) viewModel.skipToNext()
    }
}

internal class QueueRouteAction(
    private val viewModel: RootPlayerState,
    private val onRoute: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (viewModel.canPlay()) onRoute("queue_route")
    }
}
