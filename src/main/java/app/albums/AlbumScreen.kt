/*
 * Draws the albums screen with Jetpack Compose: a list of back, album and track rows read from an
 * AlbumActions source, plus the top bar, floating button, back handling, lifecycle hooks and
 * snackbar forwarding that it installs into a MainScreenHost. Screen composes the list first and
 * then the effects, and renders nothing when no host is given. Row taps and menu choices call back
 * into the view model, whose loading flag disables every row and shows a spinner. The one piece of
 * state kept on the class, selectedIndex, is written when a track's option menu opens and is read
 * later by the add-to-playlist dialog.
 */
package app.albums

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
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.addtoplaylist.AddToPlaylistDialog
import app.audio.RowEntry
import app.audio.getAlbumArtUri
import app.audio.logScreenView
import app.drive.MainScreenHost
import app.drive.SnackbarEvent
import app.ui.components.BackHandler
import app.ui.components.DropdownMenuLabel
import app.ui.components.FabButton
import app.ui.components.IconToggleItem
import app.ui.components.resolveSubtleText
import app.ui.components.resolveTint
import app.ui.components.getMediumTextSize as mediumTextSize
import app.ui.components.resolveAccent
import coil.compose.AsyncImagePainter
import coil.compose.rememberImagePainter
import com.mellaren.musicplayer.R
import kotlinx.coroutines.launch

/**
 * selectedIndex is a plain field, not Compose state, so it lasts as long as this instance and
 * changing it triggers no redraw.
 */
class AlbumScreen {
    // Index of the entry whose option menu was opened last
    private var selectedIndex = 0

    /**
     * Top bar with the drawer button and a refresh action. The refresh item receives !isLoading,
     * so its state follows the view model's loading flag, and it calls refresh() when triggered.
     */
    @Composable
    fun AlbumTopBar(openDrawer: () -> Unit, albumVM: AlbumViewModel) {
        TopAppBar(
            title = { Text(text = stringResource(R.string.albums)) },
            backgroundColor = MaterialTheme.colors.resolveAccent(),
            navigationIcon = {
                IconButton(onClick = openDrawer) {
                    Icon(painter = painterResource(R.drawable.ic_24_menu), contentDescription = "")
                }
            },
            actions = {
                IconToggleItem(!albumVM.isLoading, R.drawable.ic_24_rescan, R.string.refresh) {
                    albumVM.refresh()
                }
            }
        )
    }

    /**
     * Installs everything outside the list that this screen owns in the host, and keeps the view
     * model in step with the lifecycle, the media controller and the snackbar.
     */
    @Composable
    private fun AlbumEffects(vm: AlbumViewModel, host: MainScreenHost) {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        BackHandler(true) {
            // When handleBack() returns false, the press is passed on to the host as a root_route
            // message; when it returns true, the view model has taken it.
            if (!vm.handleBack()) {
                host.showMessage("root_route")
            }
        }
        // Keyed on a constant, so this block runs once when AlbumEffects enters composition, and
        // its onDispose runs once when it leaves. The top bar, FAB and logged view are therefore
        // set once per visit, not on every recomposition.
        DisposableEffect(true) {
            // Opening the drawer suspends, so it is launched on the host's coroutine scope rather
            // than called directly from the click.
            val openDrawer: () -> Unit = {
                host.scope.launch { host.drawer.drawerState.open() }
            }
            host.model.setTopBar { AlbumTopBar(openDrawer, vm) }
            host.model.setFab {
                // This check runs each time the host composes the FAB, not only during the
                // one-time setup above.
                if (vm.fabVisible) {
                    FabButton(R.drawable.ic_24_fab_queue) {
                        if (!vm.isLoading) {
                            // This is the FAB's queue call: the first argument is true and the
                            // index is 0, unlike the track menu, which passes false and the row's
                            // index.
                            vm.onAddToQueue(true, 0)
                        }
                    }
                }
            }
            logScreenView(context, "album_route")
            // Resume connects the view model to the host's current media controller and pause
            // releases its session, so each pause is followed by a reconnect on the next resume.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    vm.onConnected(host.model.mediaController)
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    vm.releaseSession()
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer stops a screen that has left composition from still connecting
            // and releasing on later lifecycle events.
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
        val mediaController = host.model.mediaController
        // Re-runs whenever the host hands out a different controller, so the view model's copy is
        // replaced without waiting for a resume.
        LaunchedEffect(mediaController) {
            vm.mediaController = mediaController
        }
        // Selection mode is switched on by menu action 3 in AlbumList. Dismissing the dialog turns
        // it off, and a chosen playlist is applied to the track at selectedIndex, the row whose
        // menu was opened last.
        if (vm.isSelectionMode) {
            AddToPlaylistDialog(LocalContext.current, { vm.isSelectionMode = false }) {
                vm.addToPlaylist(it, selectedIndex)
            }
        }
        val snackbarEvent = vm.event
        // Keyed on the event, so each new value from the view model is shown once. The Dismissed
        // check ends the cycle: resetting to a new Dismissed may change the key and relaunch this
        // effect, which then only forwards the Dismissed and stops.
        LaunchedEffect(snackbarEvent) {
            host.model.showSnackbar(snackbarEvent)
            // The view model outlives this screen, so a forwarded event is cleared rather than
            // sent again when the screen comes back.
            if (snackbarEvent !is SnackbarEvent.Dismissed) vm.event = SnackbarEvent.Dismissed()
        }
    }

    /**
     * A null host renders nothing. The list is composed before the effects, and vm is passed as
     * the AlbumActions the list needs.
     */
    @Composable
    fun Screen(host: MainScreenHost?, vm: AlbumViewModel, paddingValues: PaddingValues) {
        if (host == null) {
            return
        }
        AlbumList(vm, paddingValues)
        AlbumEffects(vm, host)
    }

    /**
     * Renders rows from actions.items by index and picks the row kind from itemType: 0 is a back
     * row, 2 an album and 3 a track. Any other type yields an empty list item. Rows are enabled
     * only while not loading.
     */
    @Composable
    fun AlbumList(actions: AlbumActions, paddingValues: PaddingValues) {
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            val entries = actions.items
            // The empty message is drawn over the LazyColumn, which is still composed and then
            // holds just the bottom spacer.
            if (entries.isEmpty()) {
                Column(
                    modifier = Modifier.align(Alignment.Center).wrapContentSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_56_empty),
                        contentDescription = "",
                        modifier = Modifier.alpha(0.2f)
                    )
                    Text(
                        text = stringResource(R.string.nothing_here),
                        modifier = Modifier.wrapContentSize(),
                        color = MaterialTheme.colors.resolveSubtleText(),
                        fontSize = mediumTextSize()
                    )
                }
            }
            LazyColumn {
                // Items are added without keys, so each row is identified by its position and its
                // callbacks get that index. For example, with entries [back, album, track],
                // tapping the third row calls onItemClick(2).
                for (index in entries.indices) {
                    item {
                        when (entries[index].itemType) {
                            0 -> BackEntry(entries[index], index, !actions.isLoading) { actions.onItemClick(it) }
                            2 -> AlbumEntry(entries[index], index, !actions.isLoading) { actions.onItemClick(it) }
                            3 -> TrackEntry(
                                entries[index],
                                index,
                                !actions.isLoading,
                                { action ->
                                    when (action) {
                                        1 -> actions.onAddToQueue(false, index)
                                        2 -> actions.onAddToFavorites(index)
                                        3 -> actions.isSelectionMode = true
                                        4 -> actions.event = SnackbarEvent.Share(entries[index].uriString)
                                    }
                                },
                                { actions.onItemClick(it) }
                            )
                        }
                    }
                }
                // Adds 72dp of blank space after the last row, so that row can be scrolled above
                // the bottom edge.
                item { Spacer(modifier = Modifier.height(72.dp)) }
            }
            // The spinner is drawn last inside the Box, so it sits on top of the list and the
            // empty message while loading.
            if (actions.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(72.dp))
            }
        }
    }

    /**
     * Album row showing art and name. The whole row is one click target that reports its index.
     */
    @Composable
    private fun AlbumEntry(entry: RowEntry, index: Int, enabled: Boolean, onClick: (Int) -> Unit) {
        val context = LocalContext.current
        Card(modifier = Modifier.fillMaxWidth().padding(5.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(5.dp).clickable(enabled = enabled) { onClick(index) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The art URI is looked up once per album name, so a row slot that shows another
                // album looks it up again.
                val uri by remember(entry.name) { mutableStateOf(getAlbumArtUri(context, entry.name)) }
                // With no art URI, the default album drawable is loaded through the same painter.
                val data = uri ?: R.drawable.ic_48_music_album
                val imagePainter = rememberImagePainter(data = data, builder = {
                    placeholder(R.drawable.ic_48_music_album)
                })
                // failed copies the painter's error state through an effect, so it turns back to
                // false when a later load leaves the Error state. For the first frame after an
                // error, the async painter is still the one drawn.
                var failed by remember { mutableStateOf(false) }
                val isError = imagePainter.state is AsyncImagePainter.State.Error
                LaunchedEffect(isError) {
                    failed = isError
                }
                val painter = if (failed) painterResource(R.drawable.ic_48_music_album) else imagePainter
                Image(painter = painter, contentDescription = "", modifier = Modifier.size(48.dp))
                Text(
                    text = entry.name,
                    modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp),
                    fontSize = mediumTextSize(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }

    /**
     * Row for a back entry: its name is centered in the width left by weight(1f), with a back
     * arrow at the end. Tapping anywhere reports its index.
     */
    @Composable
    private fun BackEntry(entry: RowEntry, index: Int, enabled: Boolean, onClick: (Int) -> Unit) {
        Card(modifier = Modifier.fillMaxWidth().padding(5.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(5.dp).clickable(enabled = enabled) { onClick(index) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = entry.name,
                    modifier = Modifier.padding(start = 8.dp).weight(1f),
                    color = MaterialTheme.colors.onSurface,
                    fontSize = mediumTextSize(),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Icon(painter = painterResource(R.drawable.ic_40_back_arrow), contentDescription = "")
            }
        }
    }

    /**
     * Track row with two targets. The icon and name report a tap through onClick. The option icon
     * opens a menu whose four entries send codes 1 to 4 through onMenuAction, each then closing
     * the menu.
     */
    @Composable
    private fun TrackEntry(
        entry: RowEntry,
        index: Int,
        enabled: Boolean,
        onMenuAction: (Int) -> Unit,
        onClick: (Int) -> Unit
    ) {
        // Each row keeps its own menu-open flag, so opening one row's menu leaves the others
        // closed.
        var menuExpanded by remember { mutableStateOf(false) }
        Card(modifier = Modifier.fillMaxWidth().padding(5.dp)) {
            Row(modifier = Modifier.fillMaxWidth().padding(5.dp)) {
                Row(
                    modifier = Modifier.weight(1f).height(48.dp).clickable(enabled = enabled) { onClick(index) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_40_music_icon),
                        contentDescription = "",
                        modifier = Modifier.size(48.dp)
                    )
                    Text(
                        text = entry.name,
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                        fontSize = mediumTextSize(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Box(modifier = Modifier.wrapContentSize()) {
                    Icon(
                        painter = painterResource(R.drawable.ic_24_option),
                        contentDescription = "",
                        modifier = Modifier.size(48.dp).clickable(enabled = enabled) {
                            // selectedIndex is recorded before the menu opens because the
                            // add-to-playlist dialog reads it later, rather than receiving the
                            // index from the menu action.
                            selectedIndex = index
                            menuExpanded = true
                        },
                        tint = MaterialTheme.colors.resolveTint()
                    )
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        DropdownMenuLabel(true, R.string.add_to_play_queue) {
                            onMenuAction(1)
                            menuExpanded = false
                        }
                        DropdownMenuLabel(true, R.string.add_to_favorites) {
                            onMenuAction(2)
                            menuExpanded = false
                        }
                        DropdownMenuLabel(true, R.string.add_to_playlist) {
                            onMenuAction(3)
                            menuExpanded = false
                        }
                        DropdownMenuLabel(true, R.string.share) {
                            onMenuAction(4)
                            menuExpanded = false
                        }
                    }
                }
            }
        }
    }
}
