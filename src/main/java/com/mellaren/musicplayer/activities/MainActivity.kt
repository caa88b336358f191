/*
 * The single activity: it implements MainScreenHost so screens can reach the shared MainModel, the
 * drawer state, a coroutine scope, MyDrive and the ad container. onCreate connects a
 * MediaBrowserCompat to MusicService. When the connection is up, a MediaControllerCompat built
 * from the session token is placed in the model, where screens pick it up. The composition is a
 * themed Scaffold whose bars come from the model's slots and whose body switches on model.route,
 * while dialogs switch on model.dialog. Snackbar events are collected for the life of the
 * composition and are either shown or turned into actions.
 */
package com.mellaren.musicplayer.activities

import android.Manifest
import android.content.ComponentName
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarResult
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import app.addtoplaylist.ConsentDialog
import app.addtoplaylist.PermissionDialog
import app.addtoplaylist.ThemeDialog
import app.addtoplaylist.showAdOptionsDialog
import app.audio.hasReadStoragePermission
import app.audio.shareMedia
import app.drive.BillingManager
import app.drive.InAppUpdateManager
import app.drive.MainModel
import app.drive.MainScreenHost
import app.drive.MyDrive
import app.drive.SnackbarEvent
import app.drive.procReview
import app.player.ui.MainDrawer
import app.ui.components.Drawer
import app.ui.components.LocalBackDispatcher
import androidx.compose.runtime.CompositionLocalProvider
import app.ui.components.ThemedScaffold
import com.mellaren.musicplayer.music.MusicService
import com.pridalio.ShowToast
import app.albums.AlbumScreen
import search.SearchScreen
import androidx.lifecycle.viewmodel.compose.viewModel
import favorites.FavoritesScreen
import playlist.PlaylistScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.weblink.QueueScreen
import app.weblink.WebLinkScreen
import app.recents.RecentsScreen
import app.theme.ThemeScreen

/**
 * The app's one activity: it hosts every screen in a themed scaffold with the drawer, connects to
 * MusicService through a media browser and hands its controller to the screens.
 */
class MainActivity : ComponentActivity(), MainScreenHost {

    /**
     * viewModels returns the same MainModel across recreation, so onCreate points its host at the
     * new instance.
     */
    override val model: MainModel by viewModels()
    /**
     * Assigned during MainContent's composition. Reading it before the first composition throws,
     * because it is lateinit.
     */
    override lateinit var drawer: ScaffoldState
    /** The scaffold's composition scope: it has the frame clock that the drawer's animations need. */
    override lateinit var scope: CoroutineScope
    override val activity: MainActivity get() = this
    /**
     * Built on first use, when the backup or restore dialog opens.
     */
    override val drive by lazy { MyDrive(this) }
    override val adView by lazy { FrameLayout(this) }

    private lateinit var browser: MediaBrowserCompat
    private lateinit var billingManager: BillingManager
    lateinit var updateManager: InAppUpdateManager
    /**
     * Held in state so that MainDialogs recomposes. An Expanded event sets it, and dismissing the
     * dialog clears it.
     */
    private var audioPermissionDialog by mutableStateOf(false)

    /**
     * Registered while the activity is being constructed, which the result API requires before the
     * activity starts. The result is ignored.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The session token is only available after the browser has connected, so the
            // controller is built here.
            val controller = MediaControllerCompat(this@MainActivity, browser.sessionToken)
            // Attaching the controller to the activity routes media keys and volume to the
            // session.
            MediaControllerCompat.setMediaController(this@MainActivity, controller)
            model.mediaController = controller
        }

        override fun onConnectionSuspended() {
            // Null makes effects keyed on the controller unregister their callbacks.
            model.mediaController = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model.host = this
        browser = MediaBrowserCompat(this, ComponentName(this, MusicService::class.java), connectionCallback, null)
        // Connecting is asynchronous; the controller arrives later in onConnected.
        browser.connect()
        // Provides the activity's back dispatcher to the screens' BackHandler.
        setContent { CompositionLocalProvider(LocalBackDispatcher provides onBackPressedDispatcher) { MainContent() } }
        if (!hasReadStoragePermission(this)) requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        ShowToast.ModInfo(this)
        billingManager = BillingManager(this)
        // Results from purchase arrive through model.onBillingResult.
        billingManager.purchase(2, this, model::onBillingResult)
        updateManager = InAppUpdateManager(applicationContext, this, model)
        updateManager.checkForUpdate()
        model.procReview()
    }

    override fun onDestroy() {
        updateManager.unregisterListener()
        browser.disconnect()
        // Cleared only when it still points at this activity, so a newer instance's assignment
        // stays.
        if (model.host === this) model.host = null
        super.onDestroy()
    }

    fun requestPermission(permission: String) = permissionLauncher.launch(permission)

    override fun setListener(listener: NavigationListener) = model.addListener(listener)

    override fun setConfig(config: MainModel) {}

    override fun setBannerContainer(container: FrameLayout) {}

    /** Shows a route or runs a drawer action. */
    override fun showMessage(message: String) = model.navigateTo(message)

    @Composable
    private fun MainContent() {
        val scaffoldState = rememberScaffoldState()
        // Reassigned on each recomposition, always to the same remembered state.
        drawer = scaffoldState
        // On the main thread, as on a phone (a test composition's own dispatcher runs resumptions anywhere).
        scope = rememberCoroutineScope { Dispatchers.Main }
        // One collector for the life of the composition. showSnackbar suspends until the snackbar
        // is gone, so events appear one at a time, in order.
        LaunchedEffect(Unit) {
            model.snackbarEvents.collect { event -> onSnackbarEvent(scaffoldState, event) }
        }
        ThemedScaffold(model.themeMode) {
            // Each slot is called inside its own lambda, so replacing a slot recomposes only that
            // part.
            Scaffold(
                scaffoldState = scaffoldState,
                topBar = { model.topBar() },
                bottomBar = { model.bottomBar() },
                floatingActionButton = { model.fab() },
                drawerContent = { Drawer(this@MainActivity) },
                snackbarHost = { SnackbarHost(it) },
            ) { padding ->
                RouteContent(model.route, padding)
            }
            // The dialogs sit outside the Scaffold but inside the theme.
            MainDialogs()
        }
    }

    private suspend fun onSnackbarEvent(scaffoldState: ScaffoldState, event: SnackbarEvent) {
        val host = scaffoldState.snackbarHostState
        when (event) {
            is SnackbarEvent.Plain -> host.showSnackbar(event.message)
            is SnackbarEvent.Timed -> host.showSnackbar(event.message, duration = event.duration)
            is SnackbarEvent.WithAction -> {
                val result = host.showSnackbar(event.message, event.actionLabel, event.duration)
                // The update starts only when the user taps the action; a timeout or dismissal
                // does nothing.
                if (result == SnackbarResult.ActionPerformed) updateManager.startUpdate(event.requestCode, event.updateInfo)
            }
            is SnackbarEvent.Link -> shareMedia(this, event.uriString)
            is SnackbarEvent.Collapsed -> showMessage("root_route")
            is SnackbarEvent.Expanded -> audioPermissionDialog = true
            is SnackbarEvent.Shown -> finish()
            else -> {}
        }
    }

    @Composable
    private fun RouteContent(route: String, padding: PaddingValues) {
        // Each screen object is remembered inside its branch, so leaving a route drops it and
        // returning builds a new one. viewModel() is scoped to this activity, so view models
        // outlive route changes.
        when (route) {
            "fav_route" -> remember { FavoritesScreen() }.screenContent(this, viewModel(), padding)
            "pl_route" -> remember { PlaylistScreen() }.PlaylistContent(this, viewModel(), padding)
            "queue_route" -> remember { QueueScreen() }.QueueContent(this, viewModel(), padding)
            "rec_route" -> remember { RecentsScreen() }.RecentsContent(this, viewModel(), padding)
            "theme_route" -> ThemeScreen.ThemeScreen(this, viewModel(), padding)
            "weblink_route" -> remember { WebLinkScreen() }.WebLinkScreenContent(this, padding)
            "root_route" -> remember { MainDrawer() }.Screen(this, viewModel(), padding)
            "album_route" -> remember { AlbumScreen() }.Screen(this, viewModel(), padding)
            "search_route" -> remember { SearchScreen() }.content(this, viewModel(), padding)
            else -> {}
        }
    }

    @Composable
    private fun MainDialogs() {
        // Closing resets dialog to "", which draws no dialog.
        val close = { model.dialog = "" }
        when (model.dialog) {
            "dark_mode" -> ThemeDialog(this, close)
            "data_safety" -> ConsentDialog(this, close)
            "backup_tag" -> drive.BackupDialog(close)
            "restore_tag" -> drive.RestoreDialog(close)
            "unlock" -> showAdOptionsDialog(this, false) { result ->
                close()
                // The dialog closes first. Result 2 calls purchase(0) and result 1 calls
                // purchase(1); any other result buys nothing.
                when (result) {
                    2 -> billingManager.purchase(0, this, model::onBillingResult)
                    1 -> billingManager.purchase(1, this, model::onBillingResult)
                }
            }
        }
        // Drawn after the drawer dialogs; dismissing it clears the flag.
        if (audioPermissionDialog) PermissionDialog(this) { audioPermissionDialog = false }
    }
}
