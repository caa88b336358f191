package app.player.ui

import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import app.audio.getPreferences
import app.audio.hasRecordAudioPermission
import app.drive.MainScreenHost
import app.drive.SnackbarEvent
import app.ui.components.DropdownMenuEntry
import app.ui.components.DropdownMenuLabel
import com.mellaren.musicplayer.R
import e0.i_2
import e0.o0_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import u.n_2

class MainDrawer {

    class RootEffectsMediaSync(
        private val mediaController: MediaControllerCompat?,
        private val visualizerDemoModePersisted: Boolean,
        private val viewModel: RootViewModel,
    ) : ((CoroutineScope) -> Unit) {
        override fun invoke(scope: CoroutineScope) {
            // The visualizer is enabled only when a media controller exists and the persisted demo
            // mode is on. A null controller always disables it.
            viewModel.setVisualizerEnabled(mediaController != null && visualizerDemoModePersisted)
        }
    }

    class RootEffectsAudioGraphSync(
        private val context: Context,
        private val visualizerDemoModePersisted: Boolean,
        private val viewModel: RootViewModel,
    ) : ((CoroutineScope) -> Unit) {
        override fun invoke(scope: CoroutineScope) {
            val prefs = context.getPreferences()
            val isAGOnPersisted = prefs.getBoolean("audio_graph_key", false)
            // Preparing needs both the demo mode and the stored audio_graph_key. If the key is
            // missing it reads as false.
            viewModel.setPreparing(visualizerDemoModePersisted && isAGOnPersisted)
        }
    }

    class RootEffectsDrawerSync(
        private val host: MainScreenHost,
        private val route: SnackbarEvent,
    ) : ((CoroutineScope) -> Unit) {
        override fun invoke(scope: CoroutineScope) {
            host.model.handleEvent(route)
        }
    }

    class NavigateToRoute(private val host: MainScreenHost) : ((String) -> Unit) {
        override fun invoke(route: String) {
            host.showMessage(route)
        }
    }

    class OpenDrawerAction(private val host: MainScreenHost) : (() -> Unit) {
        override fun invoke() {
            // The drawer is opened on host.player because the open call inside suspends and needs
            // a coroutine scope.
            host.player.launch { OpenDrawerCoroutine(host).invoke(this) }
        }
    }

    class OpenDrawerCoroutine(private val host: MainScreenHost) {
        suspend fun invoke(scope: CoroutineScope) {
            host.drawer.a().g()
        }
    }

    class LibraryDropdownMenu(
        private val onNavigate: (String) -> Unit,
        private val dismiss: () -> Unit,
        private val sv: Int,
    ) : ((n_2, i_2, Int) -> Unit) {
        override fun invoke(p1: n_2, p2: i_2, p3: Int) {
            // Skip recomposition when nothing changed and the composer allows skipping
            if ((p3 and 0x51).xor(0x10) != 0 || !p2.A()) {
                // Each group caches one click lambda. It is rebuilt only when onNavigate or
                // dismiss changed, or the slot still holds the empty marker from i_2.a.a(). The
                // value is stored back with p2.y so later passes reuse the same instance.
                p2.g(-3686552)
                val invalid = p2.L(onNavigate) or p2.L(dismiss)
                var curVal = p2.h()
                if (invalid || curVal == i_2.a.a()) {
                    curVal = OpenAlbumsAction(onNavigate, dismiss)
                    p2.y(curVal)
                }
                p2.E()
                // The cast is safe because the slot holds either the cached lambda or the one just
                // stored.
                DropdownMenuLabel(true, R.string.albums, curVal as () -> Unit, node = p2, changed = 6)
                p2.g(-3686552)
                val invalid2 = p2.L(onNavigate) or p2.L(dismiss)
                var curVal2 = p2.h()
                if (invalid2 || curVal2 == i_2.a.a()) {
                    curVal2 = OpenFavoritesAction(onNavigate, dismiss)
                    p2.y(curVal2)
                }
                p2.E()
                DropdownMenuLabel(true, R.string.fav_title, curVal2 as () -> Unit, node = p2, changed = 6)
                p2.g(-3686552)
                val invalid3 = p2.L(onNavigate) or p2.L(dismiss)
                var curVal3 = p2.h()
                if (invalid3 || curVal3 == i_2.a.a()) {
                    curVal3 = OpenPlaylistsAction(onNavigate, dismiss)
                    p2.y(curVal3)
                }
                p2.E()
                DropdownMenuLabel(true, R.string.playlist_title, curVal3 as () -> Unit, node = p2, changed = 6)
                p2.g(-3686552)
                val invalid4 = p2.L(onNavigate) or p2.L(dismiss)
                var curVal4 = p2.h()
                if (invalid4 || curVal4 == i_2.a.a()) {
                    curVal4 = OpenRecentAction(onNavigate, dismiss)
                    p2.y(curVal4)
                }
                p2.E()
                DropdownMenuLabel(true, R.string.recent_title, curVal4 as () -> Unit, node = p2, changed = 6)
            } else {
                p2.e()
            }
        }

        class OpenPlaylistsAction(
            private val onNavigate: (String) -> Unit,
            private val dismiss: () -> Unit,
        ) : (() -> Unit) {
            override fun invoke() {
                // Navigation runs before dismiss, so the route is requested while the menu still
                // exists. The other menu actions follow the same order.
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

    class SettingsDropdownMenu(
        private val host: RootPlayerState,
        private val onNavigate: (String) -> Unit,
        private val dismiss: () -> Unit,
        private val sv: Int,
        private val context: Context,
    ) : ((n_2, i_2, Int) -> Unit) {
        override fun invoke(p1: n_2, p2: i_2, p3: Int) {
            // Skip recomposition when nothing changed and the composer allows skipping
            if ((p3 and 0x51).xor(0x10) != 0 || !p2.A()) {
                // Repeat and audio-graph actions are built fresh on every pass, not cached, so
                // they always read the current host.
                val repeatSet = host.isRepeat()
                val repeatRes = R.string.repeat
                val repeatAction = ToggleRepeatAction(host, dismiss)
                DropdownMenuEntry(true, repeatSet, repeatRes, repeatAction, node = p2, changed = 6)
                val audioSet = host.isAudioGraphOn()
                val audioRes = R.string.audio_graph
                val audioAction = ToggleAudioGraphAction(context, host, dismiss)
                DropdownMenuEntry(true, audioSet, audioRes, audioAction, node = p2, changed = 6)
                p2.g(-3686552)
                val invalid = p2.L(onNavigate) or p2.L(dismiss)
                var curVal = p2.h()
                if (invalid || curVal == i_2.a.a()) {
                    curVal = OpenThemeRouteAction(onNavigate, dismiss)
                    p2.y(curVal)
                }
                p2.E()
                DropdownMenuLabel(true, R.string.change_background, curVal as () -> Unit, node = p2, changed = 6)
                val exitRes = R.string.exit_player
                val exitAction = ExitPlayerAction(host, dismiss)
                DropdownMenuLabel(true, exitRes, exitAction, node = p2, changed = 6)
            } else {
                p2.e()
            }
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

        class ToggleAudioGraphAction(
            private val context: Context,
            private val host: RootPlayerState,
            private val dismiss: () -> Unit,
        ) : (() -> Unit) {
            override fun invoke() {
                val prefs = context.getPreferences()
                val isAGOnPersisted: Boolean
                val recordGranted: Boolean
                isAGOnPersisted = prefs.getBoolean("audio_graph_key", false)
                recordGranted = hasRecordAudioPermission(context)
                // Every persisted/permission pair is handled. Without record-audio permission the
                // graph is never marked preparing and the Expanded snackbar is sent instead. From
                // off with no permission, the off-to-on toggle is still persisted.
                when (isAGOnPersisted to recordGranted) {
                    true to true -> {
                        prefs.edit().putBoolean("audio_graph_key", false).apply()
                        host.setPreparing(false)
                    }
                    false to true -> {
                        prefs.edit().putBoolean("audio_graph_key", true).apply()
                        host.setPreparing(true)
                    }
                    false to false -> {
                        prefs.edit().putBoolean("audio_graph_key", true).apply()
                        host.setPreparing(false)
                        host.sendEvent(SnackbarEvent.Expanded())
                    }
                    // Already on but without permission: the stored flag is left true and only the
                    // snackbar is raised, so a later grant needs no second toggle.
                    true to false -> {
                        host.setPreparing(false)
                        host.sendEvent(SnackbarEvent.Expanded())
                    }
                }
                dismiss()
            }
        }

        class ToggleRepeatAction(
            private val host: RootPlayerState,
            private val dismiss: () -> Unit,
        ) : (() -> Unit) {
            override fun invoke() {
                // Two values are written, 0 when repeat is currently on and 2 when it is off. This
                // flips the state that isRepeat() reports.
                host.seekTo(if (host.isRepeat()) 0 else 2)
                dismiss()
            }
        }

        class ExitPlayerAction(
            private val host: RootPlayerState,
            private val dismiss: () -> Unit,
        ) : (() -> Unit) {
            override fun invoke() {
                // Exit is signalled as a Shown snackbar event on the host; the menu is dismissed
                // afterwards.
                host.sendEvent(SnackbarEvent.Shown())
                dismiss()
            }
        }
    }

    class RenderHideControlsSync(
        private val show: Boolean,
        private val host: RootPlayerState,
    ) : ((CoroutineScope) -> Unit) {
        override fun invoke(scope: CoroutineScope) {
            // The wallpaper key is cleared only when show is true. When show is false it is left
            // unchanged.
            if (show) host.setWallpaperKey(null)
        }
    }

    class InvokeCallbackAction(private val onAction: () -> Unit) : (() -> Unit) {
        override fun invoke() {
            onAction()
        }
    }

    class SeekToAction(private val host: RootPlayerState) : ((Float) -> Unit) {
        override fun invoke(pos: Float) {
            // The float slider value is truncated toward zero, so 1234.9 becomes 1234.
            host.setPosition(pos.toInt())
        }
    }

    class SeekForwardAction(private val host: RootPlayerState) : (() -> Unit) {
        override fun invoke() {
            if (host.canPlay()) {
                val cp = host.getPosition()
                // Jumps 10000 units forward but clamps at the duration. For example, with duration
                // 95000 and position 90000 the gap is 5000, so the new position is 95000. The step
                // runs only when canPlay() is true.
                host.setPosition(if (host.getDuration() - cp > 10000) cp + 10000 else host.getDuration())
            }
        }
    }

    class SeekBackAction(private val host: RootPlayerState) : (() -> Unit) {
        override fun invoke() {
            if (host.canPlay()) {
                val cp = host.getPosition()
                // Jumps 10000 units back, clamped at 0. Position 7000 goes to 0, and 25000 goes to
                // 15000.
                host.setPosition(if (cp > 10000) cp - 10000 else 0)
            }
        }
    }

    class SearchRouteAction(
        private val host: RootPlayerState,
        private val onNavigate: (String) -> Unit,
    ) : (() -> Unit) {
        override fun invoke() {
            // Search opens only when the host can play; otherwise nothing happens.
            if (host.canPlay()) onNavigate("search_route")
        }
    }

    class ToggleFlagAction(private val flag: o0_2<Boolean>) : (() -> Unit) {
        override fun invoke() {
            // Reads the current flag and writes its inverse, so each call alternates the state.
            setOpen(flag, !isOpen(flag))
        }
    }

    class ClearFlagAction(private val flag: o0_2<Boolean>) : (() -> Unit) {
        override fun invoke() {
            setOpen(flag, false)
        }
    }

    class SetFlagSync(
        private val visible: Boolean,
        private val flag: o0_2<Boolean>,
    ) : ((CoroutineScope) -> Unit) {
        override fun invoke(scope: CoroutineScope) {
            // The flag is written to match visible on every run, both true and false.
            setExpanded(flag, visible)
        }
    }
}
