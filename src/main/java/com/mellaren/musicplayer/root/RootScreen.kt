/*
 * Builds the root screen in Compose: a top bar, two dropdown menus and player controls that act on
 * the given PlayerState. Two remembered booleans hold each menu's open state. The top bar's
 * buttons flip them, and every menu item resets its own flag through onDismiss after acting.
 * RootEffects sets the activity's bars, logs the view and ties the view model's media controller
 * to resume and pause. Most control and search actions first check player.canPlay() and do nothing
 * when it is false.
 */
package com.mellaren.musicplayer.root

import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.mellaren.musicplayer.R
import com.mellaren.musicplayer.activities.MainActivity
import app.drive.SnackbarEvent
import com.mellaren.musicplayer.PrefsUtils.prefs as getPreferences
import app.audio.hasRecordAudioPermission
import app.audio.hasReadStoragePermission as hasStoragePermission
import app.audio.logScreenView
import app.ui.components.DropdownMenuEntry as CheckMenuItem
import app.ui.components.DropdownMenuLabel as MenuItem
import app.player.ui.RootViewModel
import app.player.ui.aboutText
import kotlinx.coroutines.launch

object RootScreen {

    /**
     * Content calls RootEffects on every composition, but the effect inside it restarts only when
     * the lifecycle owner changes.
     */
    @Composable
    fun Content(activity: MainActivity, rootViewModel: RootViewModel, player: PlayerState) {
        val context = LocalContext.current
        // remember keeps these flags across recompositions. They reset to closed if Content leaves
        // the composition.
        var rootMenuExpanded by remember { mutableStateOf(false) }
        var musicMenuExpanded by remember { mutableStateOf(false) }

        RootEffects(activity, rootViewModel)

        // Route strings are handed to activity.showMessage. Nothing in this object maps them to
        // screens.
        val navigate: (String) -> Unit = { activity.showMessage(it) }
        // drawerState.open() is a suspend function, so it runs in a coroutine on activity.scope
        // rather than directly in the click handler.
        val openDrawer: () -> Unit = {
            activity.scope.launch { activity.drawer.drawerState.open() }
        }

        RootTopBar(
            onNavigationClick = { openDrawer() },
            onSearchClick = {
                if (player.canPlay()) {
                    navigate("search_route")
                }
            },
            onRootMenuClick = { rootMenuExpanded = !rootMenuExpanded },
            onMusicMenuClick = { musicMenuExpanded = !musicMenuExpanded }
        )
        // Each dismiss callback only clears its own flag, so both menus can be open at once.
        PopupRootMenu(rootMenuExpanded, player, navigate) { rootMenuExpanded = false }
        PopupMusicMenu(musicMenuExpanded, navigate) { musicMenuExpanded = false }

        PlayerControls(player,
            onSeekBackward = {
                if (player.canPlay()) {
                    val position = player.getPosition()
                    // Seeking back clamps at zero: position 25000 goes to 15000, and position 4000
                    // goes to 0.
                    player.seekTo(if (position > 10000) position - 10000 else 0)
                }
            },
            onSeek = { player.seekTo(it.toInt()) },
            onSeekForward = {
                if (player.canPlay()) {
                    val position = player.getPosition()
                    // Seeking forward clamps at the duration. With duration 180000, position
                    // 100000 goes to 110000. Position 175000 has only 5000 left, so it goes to
                    // 180000.
                    player.seekTo(if (player.getDuration() - position > 10000) position + 10000 else player.getDuration())
                }
            },
            onStop = {
                if (player.canPlay()) {
                    player.stopPlayback()
                }
            },
            onPlay = {
                if (player.canPlay()) {
                    // The current playing state is passed in, and applyPlayState decides how to
                    // act on it.
                    player.applyPlayState(player.isPlaying())
                } else if (!hasStoragePermission(context)) {
                    // This snackbar appears only when playback is unavailable and storage
                    // permission is missing. If permission is granted but canPlay() is false, the
                    // tap does nothing.
                    player.sendEvent(SnackbarEvent.Plain(context.getString(R.string.storage_permission_snack)))
                }
            },
            onNext = {
                if (player.canPlay()) {
                    player.skipToNext()
                }
            },
            onQueueClick = {
                if (player.canPlay()) {
                    navigate("queue_route")
                }
            }
        )
    }

    @Composable
    fun RootEffects(activity: MainActivity, rootViewModel: RootViewModel) {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the lifecycle owner, so the bars, screen log and observer are set up again
        // only when the owner changes, and the old observer is removed first.
        DisposableEffect(lifecycleOwner) {
            // Setting the bars inside the effect reapplies them whenever the lifecycle owner
            // changes, not on every recomposition.
            activity.model.setTopBar(RootSpec.topBar())
            activity.model.setBottomBar(RootSpec.bottomBar())
            // Logs this screen's view each time the effect starts.
            logScreenView(context, "root_route")
            // Resume and pause are forwarded to the view model; resume hands it the activity's
            // media controller. Other lifecycle events are ignored.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    rootViewModel.setMediaController(activity.model.mediaController)
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    rootViewModel.releaseController()
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer on dispose stops an old lifecycle owner from calling into the
            // view model after the screen is gone.
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
    }

    @Composable
    fun PopupMusicMenu(expanded: Boolean, navigate: (String) -> Unit, onDismiss: () -> Unit) {
        // All three items are passed true as their first argument. Each sends a route, then closes
        // the menu.
        DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
            MenuItem(true, R.string.albums, {
                navigate("album_route")
                onDismiss()
            })
            MenuItem(true, R.string.favourites, {
                navigate("fav_route")
                onDismiss()
            })
            MenuItem(true, R.string.playlists, {
                navigate("pl_route")
                onDismiss()
            })
        }
    }

    @Composable
    fun PopupRootMenu(expanded: Boolean, player: PlayerState, navigate: (String) -> Unit, onDismiss: () -> Unit) {
        val context = LocalContext.current
        DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
            // The check mark is read from isRepeat() when the menu composes, so it changes only
            // after a recomposition.
            CheckMenuItem(true, player.isRepeat(), R.string.repeat, {
                // Tapping while repeat is on sends 0, otherwise 2; the check mark comes from
                // isRepeat(), not from this value.
                player.setRepeatMode(if (player.isRepeat()) 0 else 2)
                onDismiss()
            })
            CheckMenuItem(true, player.isAudioGraphOn(), R.string.audio_graph, {
                // The branch is chosen from the stored preference and the record-audio permission,
                // not from isAudioGraphOn(), which only drives the check mark.
                val preferences = getPreferences(context)
                val graphEnabled = preferences.getBoolean("audio_graph_key", false)
                val permitted = hasRecordAudioPermission(context)
                // With permission, the stored flag is flipped and the player follows it, e.g.
                // stored true becomes false and the graph turns off. Without permission, the graph
                // is turned off and an expanded snackbar is sent. A stored true is kept, and a
                // stored false becomes true.
                if (permitted && graphEnabled) {
                    preferences.edit().putBoolean("audio_graph_key", false).apply()
                    player.setAudioGraph(false)
                } else if (permitted && !graphEnabled) {
                    preferences.edit().putBoolean("audio_graph_key", true).apply()
                    player.setAudioGraph(true)
                } else if (!permitted && graphEnabled) {
                    player.setAudioGraph(false)
                    player.sendEvent(SnackbarEvent.Expanded())
                } else {
                    // Remember the choice and ask for the permission; the graph stays off until it is granted
                    preferences.edit().putBoolean("audio_graph_key", true).apply()
                    player.setAudioGraph(false)
                    player.sendEvent(SnackbarEvent.Expanded())
                }
                onDismiss()
            })
            MenuItem(true, R.string.theme, {
                navigate("theme_route")
                onDismiss()
            })
            MenuItem(true, R.string.about, {
                // The about text is shown as a plain snackbar event rather than a route.
                player.sendEvent(SnackbarEvent.Plain(aboutText(context)))
                onDismiss()
            })
        }
    }
}
