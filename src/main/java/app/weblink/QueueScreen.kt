/*
 * Draws the play-queue screen from QueueVM: the rows, an empty placeholder, a busy spinner, the
 * top-bar menu and two dialogs. QueueContent draws the list first, then installs its effects.
 * These put the top bar and an empty fab into MainModel's slots, reload the stored queue, register
 * the view model's media callback on the current controller, take MainModel's pending uri once
 * loading ends, and forward the view model's message to the snackbar queue. A row's menu records
 * selectedIndex, and the dialogs later act on it. Menu choices travel as small integer codes, each
 * decoded in a single when.
 */
package app.weblink

import android.support.v4.media.session.PlaybackStateCompat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.addtoplaylist.AddToPlaylistDialog
import app.addtoplaylist.RemoveDialog
import app.audio.logScreenView
import app.drive.MainScreenHost
import app.drive.SnackbarEvent
import app.ui.components.BackHandler
import app.ui.components.DropdownMenuLabel
import app.ui.components.resolveAccent
import app.ui.components.resolveSubtleText
import app.ui.components.resolveTint
import com.mellaren.musicplayer.R
import kotlinx.coroutines.launch

/** The play queue: play, remove, add to a playlist or favorites; shuffle, clear, add a file or a web link. */
class QueueScreen {
    /** Index of the row whose menu was opened last; the dialogs act on it. */
    private var selectedIndex = 0

    /**
     * vm is passed on as QueueActions, so QueueVM implements that interface.
     */
    @Composable
    fun QueueContent(host: MainScreenHost?, vm: QueueVM, paddingValues: PaddingValues) {
        // Without a host, nothing is drawn and no effects run.
        if (host == null) return
        queueList(vm, paddingValues)
        queueEffects(host, vm)
    }

    @Composable
    private fun queueEffects(host: MainScreenHost, vm: QueueVM) {
        val context = LocalContext.current
        // The launcher is remembered across recompositions. A cancelled pick delivers null and is
        // ignored.
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) vm.addPendingUri(uri)
        }
        // When cancelJobIfBusy returns true, the press goes no further. Otherwise it navigates to
        // root_route.
        BackHandler(true) {
            if (!vm.cancelJobIfBusy()) host.showMessage("root_route")
        }
        // The key never changes, so this runs once each time the screen enters composition.
        DisposableEffect(true) {
            // Top-bar codes: 1 shuffle, 2 clear, 3 open the web-link screen, 4 pick an audio file.
            host.model.setTopBar {
                topBar(
                    openDrawer = { host.scope.launch { host.drawer.drawerState.open() } },
                    onAction = {
                        when (it) {
                            1 -> vm.shuffle()
                            2 -> vm.resetQueue()
                            3 -> host.showMessage("weblink_route")
                            4 -> picker.launch(arrayOf("audio/*"))
                        }
                    }
                )
            }
            // Clears any fab left behind by the previous screen.
            host.model.setFab { }
            logScreenView(context, "queue_route")
            // Loads the stored queue again each time the screen opens, with or without a controller.
            vm.getQueue().clear()
            // The controller may still be null here. The effect below attaches it once it arrives.
            vm.onControllerConnected(host.model.mediaController)
            // The slots are not reset on leaving; the next screen replaces them.
            onDispose { }
        }
        // Reading this state here means a new controller restarts the effect below.
        val controller = host.model.mediaController
        // The controller's callbacks mark the playing row and follow the session's state.
        DisposableEffect(controller) {
            // Unregistering passes whatever getMediaCallback returns at that point, so it must
            // return the same object each time for the pair to match.
            controller?.registerCallback(vm.getMediaCallback())
            // Called with null too, when there is no controller.
            vm.attachController(controller)
            onDispose { controller?.unregisterCallback(vm.getMediaCallback()) }
        }
        // A link from the web-link screen is added once the list has loaded, so it is listed once.
        LaunchedEffect(vm.isBusy()) {
            // Runs on every change of the busy flag. Example: busy goes from true to false after
            // loading, with a uri pending, so the uri is cleared first and then added. A later run
            // finds it null and adds nothing.
            val uri = host.model.pendingUri
            if (!vm.isBusy() && uri != null) {
                host.model.pendingUri = null
                vm.addPendingUri(uri)
            }
        }
        // The dialogs' callbacks read selectedIndex when they are invoked, so they act on the row
        // whose menu was opened last.
        if (vm.isPlaylistDialogShown())
            // it is the playlist name chosen in the dialog.
            AddToPlaylistDialog(context, { vm.setPlaylistDialogShown(false) }, { vm.addToPlaylist(it, selectedIndex) })
        if (vm.isRemoveDialogShown())
            RemoveDialog(onDismissDlg = { vm.setRemoveDialogShown(false) }, onRemove = { vm.removeEntry(selectedIndex) })
        val message = vm.getMessage()
        // The view model outlives this screen, so a handed-on message is cleared rather than shown
        // again when the screen comes back.
        LaunchedEffect(message) {
            // Dismissed is posted as well, and the activity's handler does nothing with it.
            host.model.showSnackbar(message)
            // Setting Dismissed changes the key, so the effect runs once more. That run meets
            // Dismissed, skips the reset, and the loop ends.
            if (message !is SnackbarEvent.Dismissed) vm.setMessage(SnackbarEvent.Dismissed())
        }
    }

    @Composable
    fun topBar(openDrawer: () -> Unit, onAction: (Int) -> Unit) {
        // Menu state lives in this composition only and starts closed.
        var menuOpen by remember { mutableStateOf(false) }
        TopAppBar(
            title = { Text(stringResource(R.string.play_queue)) },
            navigationIcon = {
                IconButton(onClick = openDrawer) { Icon(Icons.Filled.Menu, null) }
            },
            actions = {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Filled.MoreVert, stringResource(R.string.more_options))
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // 1: shuffle, 2: clear, 3: web link, 4: add a file
                    DropdownMenuLabel(true, R.string.shuffle) { menuOpen = false; onAction(1) }
                    DropdownMenuLabel(true, R.string.clear_queue) { menuOpen = false; onAction(2) }
                    DropdownMenuLabel(true, R.string.web_link) { menuOpen = false; onAction(3) }
                    DropdownMenuLabel(true, R.string.add_file) { menuOpen = false; onAction(4) }
                }
            },
            backgroundColor = MaterialTheme.colors.resolveAccent()
        )
    }

    @Composable
    private fun queueItem(item: QueueItem, index: Int, enabled: Boolean, onMenuAction: (Int) -> Unit, onPlay: (Int) -> Unit) {
        // Each row keeps its own menu state.
        var menuOpen by remember { mutableStateOf(false) }
        Card(modifier = Modifier.fillMaxWidth().padding(5.dp)) {
            Row(modifier = Modifier.fillMaxWidth().padding(5.dp)) {
                // The left part of the row plays the item. It is disabled while the view model is
                // busy, as is the menu icon.
                Row(
                    modifier = Modifier.weight(1f).height(48.dp).clickable(enabled = enabled) { onPlay(index) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The playing or paused row shows the session's state instead of the music icon.
                    when (item.state) {
                        PlaybackStateCompat.STATE_PLAYING -> Icon(painterResource(R.drawable.ic_24_play), stringResource(R.string.play), Modifier.size(48.dp))
                        PlaybackStateCompat.STATE_PAUSED -> Icon(painterResource(R.drawable.ic_24_pause), stringResource(R.string.pause), Modifier.size(48.dp))
                        else -> Image(painterResource(R.drawable.ic_40_music_icon), "", Modifier.size(48.dp))
                    }
                    // Long names are cut to a single line with an ellipsis.
                    Text(
                        text = item.name,
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Box(modifier = Modifier.wrapContentSize()) {
                    Icon(
                        painterResource(R.drawable.ic_24_option),
                        stringResource(R.string.item_action),
                        Modifier.size(48.dp).clickable(enabled = enabled) {
                            // selectedIndex is a plain field, not state, so setting it causes no
                            // recomposition. It survives recompositions because RouteContent
                            // remembers the QueueScreen instance.
                            selectedIndex = index
                            menuOpen = true
                        },
                        tint = MaterialTheme.colors.resolveTint()
                    )
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // 3: add to playlist, 2: add to favorites, 5: remove
                        DropdownMenuLabel(true, R.string.add_to_playlist) { menuOpen = false; onMenuAction(3) }
                        DropdownMenuLabel(true, R.string.add_to_favorites) { menuOpen = false; onMenuAction(2) }
                        DropdownMenuLabel(true, R.string.remove_entry) { menuOpen = false; onMenuAction(5) }
                    }
                }
            }
        }
    }

    @Composable
    fun queueList(actions: QueueActions, paddingValues: PaddingValues) {
        val items = actions.getQueue()
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            if (items.isEmpty()) {
                Column(
                    modifier = Modifier.align(Alignment.Center).wrapContentSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(painterResource(R.drawable.ic_56_empty), "", Modifier.alpha(0.2f))
                    Text(
                        text = stringResource(R.string.nothing_here),
                        modifier = Modifier.wrapContentSize(),
                        color = MaterialTheme.colors.resolveSubtleText()
                    )
                }
            }
            LazyColumn {
                // Each item lambda captures its own index, which onMenuAction uses directly.
                // onPlay gets the same index passed back from queueItem.
                for (index in 0 until items.size) {
                    item {
                        queueItem(
                            item = items[index], index = index, enabled = !actions.isBusy(),
                            onMenuAction = {
                                when (it) {
                                    // Code 2 acts at once. Codes 3 and 5 open dialogs that act on
                                    // selectedIndex, and any other code does nothing.
                                    2 -> actions.addToFavorites(index)
                                    3 -> actions.setPlaylistDialogShown(true)
                                    5 -> actions.setRemoveDialogShown(true)
                                }
                            },
                            onPlay = { actions.playItem(it) }
                        )
                    }
                }
                item { Spacer(modifier = Modifier.height(72.dp)) }
            }
            if (actions.isBusy()) {
                // Drawn over the list while the rows are disabled.
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(72.dp))
            }
        }
    }
}
