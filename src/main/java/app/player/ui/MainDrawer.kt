/*
 * Builds the root player screen in Compose. Screen registers lifecycle and media-controller
 * effects on a RootViewModel, forwards its snackbar events to the host, then calls playerLayout.
 * playerLayout draws the wallpaper, an optional waveform, a top bar with two dropdown menus, and
 * the playback controls. Each callback is a small class that implements a Kotlin function type and
 * is built with the state it acts on, such as the host, the view model or a MutableState flag, so
 * menus and controls receive plain lambdas. Audio-graph state comes from the stored
 * "audio_graph_key" preference combined with the record-audio permission.
 */
package app.player.ui

import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import app.audio.getPreferences
import app.audio.hasReadStoragePermission
import app.audio.hasRecordAudioPermission
import app.audio.logScreenView
import app.drive.MainScreenHost
import app.drive.SnackbarEvent
import app.ui.components.DropdownMenuEntry
import app.ui.components.DropdownMenuLabel
import coil.compose.AsyncImage
import com.mellaren.musicplayer.R
import com.mellaren.musicplayer.root.PlayerControls
import com.mellaren.musicplayer.root.RootTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Has no fields, so each nested action is rebuilt with its dependencies on every composition that
 * creates it.
 */
class MainDrawer {

    /**
     * Runs inside a LaunchedEffect keyed on the controller and audioGraphOn, so it runs again
     * whenever either value changes. The scope argument is not read.
     */
    class RootEffectsMediaSync(
        private val mediaController: MediaControllerCompat?,
        private val audioGraphOn: Boolean,
        private val viewModel: RootViewModel,
    ) : ((CoroutineScope) -> Unit) {
        override fun invoke(scope: CoroutineScope) {
            // The visualizer is enabled only when a media controller exists and the audio graph
            // is on. A null controller always disables it.
            viewModel.setVisualizerEnabled(mediaController != null && audioGraphOn)
        }
    }

    /**
     * Writes only to the view model and never to the stored key, so the preference always keeps
     * the value last written by ToggleAudioGraphAction.
     */
    class RootEffectsAudioGraphSync(
        private val context: Context,
        private val recordGranted: Boolean,
        private val viewModel: RootViewModel,
    ) : ((CoroutineScope) -> Unit) {
        override fun invoke(scope: CoroutineScope) {
            val prefs = context.getPreferences()
            val isAGOnPersisted = prefs.getBoolean("audio_graph_key", false)
            // The graph needs both the record-audio permission and the stored audio_graph_key. If the key is
            // missing it reads as false.
            viewModel.setAudioGraph(recordGranted && isAGOnPersisted)
        }
    }

    /**
     * Screen calls this for every event except Dismissed, and then sets Dismissed so the same
     * event is not forwarded twice.
     */
    class RootEffectsDrawerSync(
        private val host: MainScreenHost,
        private val route: SnackbarEvent,
    ) : ((CoroutineScope) -> Unit) {
        override fun invoke(scope: CoroutineScope) {
            host.model.showSnackbar(route)
        }
    }

    /**
     * Route strings from the menus and controls, such as "queue_route", reach host.showMessage
     * unchanged.
     */
    class NavigateToRoute(private val host: MainScreenHost) : ((String) -> Unit) {
        override fun invoke(route: String) {
            host.showMessage(route)
        }
    }

    /**
     * Returns at once. The drawer opens later on host.scope, so callers cannot assume it is open
     * when invoke returns.
     */
    class OpenDrawerAction(private val host: MainScreenHost) : (() -> Unit) {
        override fun invoke() {
            // The drawer is opened on host.scope because the open call inside suspends and needs
            // a coroutine scope.
            host.scope.launch { OpenDrawerCoroutine(host).invoke(this) }
        }
    }

    /**
     * The scope parameter is not used. open() suspends the launched coroutine until the drawer
     * state finishes opening.
     */
    class OpenDrawerCoroutine(private val host: MainScreenHost) {
        suspend fun invoke(scope: CoroutineScope) {
            host.drawer.drawerState.open()
        }
    }

    /**
     * Each entry navigates and then calls dismiss. playerLayout passes a CollapseAction on
     * libraryOpen, so choosing an entry closes the library menu.
     */
    class LibraryDropdownMenu(
        private val onNavigate: (String) -> Unit,
        private val dismiss: () -> Unit,
        private val sv: Int,
    ) {
        @Composable
        operator fun invoke() {
            DropdownMenuLabel(true, R.string.albums, OpenAlbumsAction(onNavigate, dismiss))
            DropdownMenuLabel(true, R.string.fav_title, OpenFavoritesAction(onNavigate, dismiss))
            DropdownMenuLabel(true, R.string.playlist_title, OpenPlaylistsAction(onNavigate, dismiss))
            DropdownMenuLabel(true, R.string.recent_title, OpenRecentAction(onNavigate, dismiss))
        }

        /**
         * Follows the same pattern as the three sibling actions: it sends a fixed route string and
         * then dismisses.
         */
        class OpenPlaylistsAction(
            private val onNavigate: (String) -> Unit,
            private val dismiss: () -> Unit,
        ) : (() -> Unit) {
            override fun invoke() {
                onNavigate("pl_route")
                dismiss()
            }
        }

        class OpenRecentAction(
            private val onNavigate: (String) -> Unit,
            private val dismiss: () -> Unit,
        ) : (() -> Unit) {
            override fun invoke() {
                onNavigate("rec_route")
                dismiss()
            }
        }

        class OpenAlbumsAction(
            private val onNavigate: (String) -> Unit,
            private val dismiss: () -> Unit,
        ) : (() -> Unit) {
            override fun invoke() {
                onNavigate("album_route")
                dismiss()
            }
        }

        class OpenFavoritesAction(
            private val onNavigate: (String) -> Unit,
            private val dismiss: () -> Unit,
        ) : (() -> Unit) {
            override fun invoke() {
                onNavigate("fav_route")
                dismiss()
            }
        }
    }

    /**
     * The checked marks for repeat and audio graph come from host.isRepeat() and
     * host.isAudioGraphOn() when the menu composes. The About entry is added separately in
     * playerLayout.
     */
    class SettingsDropdownMenu(
        private val host: RootPlayerState,
        private val onNavigate: (String) -> Unit,
        private val dismiss: () -> Unit,
        private val sv: Int,
        private val context: Context,
    ) {
        @Composable
        operator fun invoke() {
            DropdownMenuEntry(true, host.isRepeat(), R.string.repeat, ToggleRepeatAction(host, dismiss))
            DropdownMenuEntry(true, host.isAudioGraphOn(), R.string.audio_graph, ToggleAudioGraphAction(context, host, dismiss))
            DropdownMenuLabel(true, R.string.change_background, OpenThemeRouteAction(onNavigate, dismiss))
            DropdownMenuLabel(true, R.string.exit_player, ExitPlayerAction(host, dismiss))
        }

        class OpenThemeRouteAction(
            private val onNavigate: (String) -> Unit,
            private val dismiss: () -> Unit,
        ) : (() -> Unit) {
            override fun invoke() {
                onNavigate("theme_route")
                dismiss()
            }
        }

        /**
         * Reads both the stored key and the permission at tap time, so a permission granted while
         * the menu was open is taken into account.
         */
        class ToggleAudioGraphAction(
            private val context: Context,
            private val host: RootPlayerState,
            private val dismiss: () -> Unit,
        ) : (() -> Unit) {
            override fun invoke() {
                val prefs = context.getPreferences()
                val isAGOnPersisted = prefs.getBoolean("audio_graph_key", false)
                val recordGranted = hasRecordAudioPermission(context)
                // Every persisted/permission pair is handled. Without record-audio permission the
                // graph is never switched on and the Expanded snackbar is sent instead. From
                // off with no permission, the off-to-on toggle is still persisted.
                when (isAGOnPersisted to recordGranted) {
                    true to true -> {
                        prefs.edit().putBoolean("audio_graph_key", false).apply()
                        host.setAudioGraph(false)
                    }
                    false to true -> {
                        prefs.edit().putBoolean("audio_graph_key", true).apply()
                        host.setAudioGraph(true)
                    }
                    // Because true is stored here, RootEffectsAudioGraphSync turns the graph on
                    // without another tap once permission is granted and the lifecycle state
                    // changes.
                    false to false -> {
                        prefs.edit().putBoolean("audio_graph_key", true).apply()
                        host.setAudioGraph(false)
                        host.sendEvent(SnackbarEvent.Expanded())
                    }
                    // Nothing is written here, so the stored key stays true. Repeated taps without
                    // permission cannot switch it off in storage.
                    true to false -> {
                        host.setAudioGraph(false)
                        host.sendEvent(SnackbarEvent.Expanded())
                    }
                }
                // Runs after every branch, so the menu always closes, including when a snackbar is
                // sent.
                dismiss()
            }
        }

        /**
         * Chooses by isRepeat() alone: a repeating host is set to 0, and any other host is set to
         * 2.
         */
        class ToggleRepeatAction(
            private val host: RootPlayerState,
            private val dismiss: () -> Unit,
        ) : (() -> Unit) {
            override fun invoke() {
                host.setRepeatMode(if (host.isRepeat()) 0 else 2)
                dismiss()
            }
        }

        /**
         * The Shown event travels through the view model to Screen, which passes it to
         * host.model.showSnackbar.
         */
        class ExitPlayerAction(
            private val host: RootPlayerState,
            private val dismiss: () -> Unit,
        ) : (() -> Unit) {
            override fun invoke() {
                host.sendEvent(SnackbarEvent.Shown())
                dismiss()
            }
        }
    }

    /**
     * A true show clears the wallpaper key so the layout falls back to rootBrush. A false show
     * leaves the key unchanged.
     */
    class RenderHideControlsSync(
        private val show: Boolean,
        private val host: RootPlayerState,
    ) : ((CoroutineScope) -> Unit) {
        override fun invoke(scope: CoroutineScope) {
            if (show) host.setWallpaperKey(null)
        }
    }

    class InvokeCallbackAction(private val onAction: () -> Unit) : (() -> Unit) {
        override fun invoke() {
            onAction()
        }
    }

    /**
     * The float is truncated toward zero, so 1234.9f seeks to 1234.
     */
    class SeekToAction(private val host: RootPlayerState) : ((Float) -> Unit) {
        override fun invoke(pos: Float) {
            host.seekTo(pos.toInt())
        }
    }

    /**
     * Skips ahead by 10000 but never past the end. With duration 180000 and position 100000 it
     * seeks to 110000. At position 175000 only 5000 remain, so it seeks to 180000. It does nothing
     * while canPlay() is false.
     */
    class SeekForwardAction(private val host: RootPlayerState) : (() -> Unit) {
        override fun invoke() {
            if (host.canPlay()) {
                val position = host.getPosition()
                host.seekTo(if (host.getDuration() - position > 10000) position + 10000 else host.getDuration())
            }
        }
    }

    /**
     * Steps back 10000, stopping at 0. Position 25000 seeks to 15000, and position 7000 seeks to
     * 0.
     */
    class SeekBackAction(private val host: RootPlayerState) : (() -> Unit) {
        override fun invoke() {
            if (host.canPlay()) {
                val position = host.getPosition()
                host.seekTo(if (position > 10000) position - 10000 else 0)
            }
        }
    }

    /**
     * The tap is ignored unless canPlay() is true, so search opens only when playback is possible.
     */
    class SearchRouteAction(
        private val host: RootPlayerState,
        private val onNavigate: (String) -> Unit,
    ) : (() -> Unit) {
        override fun invoke() {
            if (host.canPlay()) onNavigate("search_route")
        }
    }

    /**
     * The top-bar button uses this to open and close the settings menu. The DropdownMenu below
     * reads the same flag.
     */
    class ToggleFlagAction(private val flag: MutableState<Boolean>) : (() -> Unit) {
        override fun invoke() {
            flag.value = !flag.value
        }
    }

    /**
     * Used as the settings menu's dismiss and outside-tap handler, so the menu closes whatever
     * state it was in.
     */
    class ClearFlagAction(private val flag: MutableState<Boolean>) : (() -> Unit) {
        override fun invoke() {
            flag.value = false
        }
    }

    /**
     * Copies visible into the flag each time its effect runs, overriding any toggle made in
     * between.
     */
    class SetFlagSync(
        private val visible: Boolean,
        private val flag: MutableState<Boolean>,
    ) : ((CoroutineScope) -> Unit) {
        override fun invoke(scope: CoroutineScope) {
            flag.value = visible
        }
    }

    /**
     * The root route: the player's effects, then its layout.
     */
    @Composable
    fun Screen(host: MainScreenHost, viewModel: RootViewModel, padding: PaddingValues) {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        val compat = host.model.mediaController
        // Keyed on the owner and the controller, so a new controller disposes the old observer and
        // registers a fresh one. LifecycleEffect also resets the FAB and top bar at that point.
        DisposableEffect(lifecycleOwner, compat, effect = LifecycleEffect(host, context, lifecycleOwner, viewModel, compat))
        // Attaches whenever the controller instance changes. The resume observer in
        // LifecycleEffect handles re-attaching after a pause.
        RootEffectsCoroutine(compat, viewModel, host)
        val audioGraphOn = viewModel.isAudioGraphOn()
        LaunchedEffect(compat, audioGraphOn) { RootEffectsMediaSync(compat, audioGraphOn, viewModel)(this) }
        // Synced again on each lifecycle change, so a permission granted meanwhile turns the graph on.
        val lifecycleState = lifecycleOwner.lifecycle.currentStateAsState().value
        // Checked on each recomposition. Its value matters only as an effect key and as the input
        // to the graph sync.
        val recordGranted = hasRecordAudioPermission(context)
        LaunchedEffect(recordGranted, lifecycleState) { RootEffectsAudioGraphSync(context, recordGranted, viewModel)(this) }
        // The background chosen on the theme route is read again each time the player shows.
        LaunchedEffect(Unit) { viewModel.setWallpaperKey(context.getPreferences().getString("wallpaper_key", null)) }
        val event = viewModel.getSnackbarMessage()
        LaunchedEffect(event) {
            // Each event goes to the host once; Dismissed marks it as handed over.
            if (event !is SnackbarEvent.Dismissed) {
                RootEffectsDrawerSync(host, event)(this)
                // Changing the event to Dismissed changes the effect key, so the effect runs once
                // more. The guard above makes that run do nothing.
                viewModel.sendEvent(SnackbarEvent.Dismissed())
            }
        }
        // The view model is passed as the RootPlayerState. Route requests go to the host through
        // NavigateToRoute.
        playerLayout(viewModel, padding, NavigateToRoute(host), OpenDrawerAction(host))
    }

    /**
     * The player's layout: the wallpaper (rootBrush when none is set), the waveform, the top bar
     * with the library and settings menus, and the controls.
     */
    @Composable
    fun playerLayout(player: RootPlayerState, padding: PaddingValues, onNavigate: (String) -> Unit, openDrawer: () -> Unit) {
        val context = LocalContext.current
        // Both menu flags survive recomposition but reset to closed when playerLayout leaves
        // composition.
        val libraryOpen = remember { mutableStateOf(false) }
        val settingsOpen = remember { mutableStateOf(false) }
        // rootBrush is painted first, so it shows wherever no wallpaper image covers it.
        Box(Modifier.fillMaxSize().padding(padding).background(rootBrush)) {
            // An error clears only the in-memory key. Screen reloads "wallpaper_key" from
            // preferences when it enters composition, so the image load is tried again then.
            player.getWallpaperKey()?.let {
                // An image that cannot be loaded falls back to rootBrush.
                AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, onError = { player.setWallpaperKey(null) })
            }
            // Remembered, so one drawer instance lives across recompositions. It draws into this
            // Box only while the audio graph is on.
            val waveformDrawer = remember { WaveformDrawer() }
            if (player.isAudioGraphOn()) waveformDrawer.draw(player, this)
            Column(Modifier.fillMaxSize()) {
                // The settings toggle and the library toggle each flip their own flag. The
                // DropdownMenus below read those flags to decide whether to show.
                RootTopBar(openDrawer, SearchRouteAction(player, onNavigate), ToggleFlagAction(settingsOpen), ToggleExpandedAction(libraryOpen))
                // Aligned to the end of the column, so both menus anchor at the trailing edge
                // below the top bar.
                Box(Modifier.align(Alignment.End)) {
                    // An outside tap and any entry both close the library menu through
                    // CollapseAction.
                    DropdownMenu(libraryOpen.value, CollapseAction(libraryOpen)) {
                        LibraryDropdownMenu(onNavigate, CollapseAction(libraryOpen), 0)()
                    }
                    DropdownMenu(settingsOpen.value, ClearFlagAction(settingsOpen)) {
                        SettingsDropdownMenu(player, onNavigate, ClearFlagAction(settingsOpen), 0, context)()
                        // Sends the about text as a Plain snackbar through the player's events,
                        // which Screen forwards to the host, and then closes the menu.
                        DropdownMenuLabel(true, R.string.about) {
                            player.sendEvent(SnackbarEvent.Plain(aboutText(context)))
                            settingsOpen.value = false
                        }
                    }
                }
                // The weighted spacer takes the remaining height, which pushes the controls to the
                // bottom.
                Spacer(Modifier.weight(1f))
                // Each control except the seek slider checks canPlay() itself before acting.
                PlayerControls(player, SeekBackAction(player), SeekToAction(player), SeekForwardAction(player), StopIfReadyAction(player),
                    StorageCheckAction(player, context), NextIfReadyAction(player), QueueRouteAction(player, onNavigate))
            }
        }
    }
}

/**
 * The about entry's text: the app's name and version, e.g. "Music Player 1.0".
 */
fun aboutText(context: Context): String =
    context.getString(R.string.app_name) + " " + context.packageManager.getPackageInfo(context.packageName, 0).versionName

/**
 * Serves as the DisposableEffect body. It resets the host's slots, logs the screen view and
 * registers a lifecycle observer. The returned ListenerDisposable removes that observer when the
 * effect keys change or Screen leaves composition.
 */
internal class LifecycleEffect(
    private val host: MainScreenHost,
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: RootViewModel,
    private val compat: MediaControllerCompat?,
) : Function1<DisposableEffectScope, DisposableEffectResult> {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Replaces whatever the previous route left in the FAB and top-bar slots before this
        // route's observer is registered.
        host.model.setFab(ComposableSingletons.emptyContentLambda)
        host.model.setTopBar(ComposableSingletons.placeholderContentLambda)
        logScreenView(context, "root_route")
        // Reacts only to ON_RESUME and ON_PAUSE and ignores all other lifecycle events.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Reads host.model.mediaController at event time rather than the captured compat,
                // so a resume uses whichever controller the host holds then.
                viewModel.setMediaController(host.model.mediaController)
                // Takes back the callback and the visualizer that pause handed over, and asks for
                // the state missed meanwhile.
                host.model.mediaController?.registerCallback(viewModel.getControllerCallback())
                viewModel.attachController(host.model.mediaController)
                viewModel.setVisualizerEnabled(true)
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                viewModel.setVisualizerEnabled(false)
                // Skipped when the controller captured at effect start was null. Otherwise it
                // unregisters from the host's current controller.
                compat?.let { host.model.mediaController?.unregisterCallback(viewModel.getControllerCallback()) }
                viewModel.releaseController()
            }
        }
        // A lifecycle observer added while the owner is already resumed receives the catch-up
        // events up to ON_RESUME, so the resume branch runs right away.
        lifecycleOwner.lifecycle.addObserver(observer)
        return ListenerDisposable(lifecycleOwner, observer)
    }

    /**
     * Removes the observer so that it stops receiving events once the effect is disposed.
     */
    private class ListenerDisposable(
        private val owner: LifecycleOwner,
        private val observer: LifecycleEventObserver,
    ) : DisposableEffectResult {
        override fun dispose() {
            owner.lifecycle.removeObserver(observer)
        }
    }
}

/**
 * A null controller does nothing here, so nothing is detached when the controller goes away. A
 * non-null controller is attached, the callback is registered on the host's current controller,
 * and the visualizer is enabled.
 */
@Composable
internal fun RootEffectsCoroutine(
    compat: MediaControllerCompat?,
    viewModel: RootViewModel,
    host: MainScreenHost,
) {
    LaunchedEffect(compat) {
        compat?.let {
            viewModel.attachController(it)
            host.model.mediaController?.registerCallback(viewModel.getControllerCallback())
            viewModel.setVisualizerEnabled(true)
        }
    }
}

/**
 * Flips the library menu's flag, used by the top-bar button.
 */
internal class ToggleExpandedAction(
    private val visible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        visible.value = !visible.value
    }
}

/**
 * Closes the library menu from both the outside-tap handler and the entry actions.
 */
internal class CollapseAction(
    private val visible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        visible.value = false
    }
}

/**
 * Stops playback only while canPlay() is true. Otherwise the tap is ignored.
 */
internal class StopIfReadyAction(
    private val viewModel: RootPlayerState,
) : () -> Unit {
    override fun invoke() {
        if (viewModel.canPlay()) viewModel.stopPlayback()
    }
}

/**
 * When playback is possible it calls applyPlayState with the current isPlaying() value. When
 * playback is not possible it shows a snackbar only if read-storage permission is missing, and
 * otherwise does nothing.
 */
internal class StorageCheckAction(
    private val viewModel: RootPlayerState,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        if (viewModel.canPlay()) {
            viewModel.applyPlayState(viewModel.isPlaying())
        } else if (!context.hasReadStoragePermission()) {
            viewModel.sendEvent(
                SnackbarEvent.Plain(
                    message = context.getString(R.string.storage_permission_snack),
                ),
            )
        }
    }
}

/**
 * Skips to the next item only while canPlay() is true.
 */
internal class NextIfReadyAction(
    private val viewModel: RootPlayerState,
) : () -> Unit {
    override fun invoke() {
        if (viewModel.canPlay()) viewModel.skipToNext()
    }
}

/**
 * Opens the queue route only while canPlay() is true. Otherwise the tap is ignored.
 */
internal class QueueRouteAction(
    private val viewModel: RootPlayerState,
    private val onRoute: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (viewModel.canPlay()) onRoute("queue_route")
    }
}
