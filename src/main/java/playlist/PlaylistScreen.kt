/*
 * Draws a playlist browser with Jetpack Compose: a lazy list whose rows are chosen by each entry's
 * itemType, with an empty-state message, a busy spinner and a play button over it. PlaylistContent
 * draws the list and then attaches the side effects. These set the host's top bar and FAB, handle
 * back presses, attach or detach the view model's media controller as the lifecycle resumes and
 * pauses, and pass snackbar events from the view model to the host. Row clicks and menu choices go
 * back through PlaylistViewModelInterface. The selectedIndex field carries the row whose menu was
 * opened to the remove and add-to-playlist dialogs, so it has to be set before either dialog is
 * confirmed.
 */
package playlist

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
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PlayArrow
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
import com.mellaren.musicplayer.R
import app.audio.RowEntry
import app.audio.logScreenView
import app.addtoplaylist.AddToPlaylistDialog
import app.addtoplaylist.RemoveDialog
import kotlinx.coroutines.launch
import app.drive.SnackbarEvent
import app.drive.MainScreenHost
import app.ui.components.BackHandler
import app.ui.components.DropdownMenuLabel
import app.ui.components.resolveSubtleText
import app.ui.components.getHighlightColor as fabColor
import app.ui.components.resolveTint
import app.ui.components.resolveAccent

// region Screen
/**
 * Playlist screen.
 * Lazy list of playlist entries and songs with per-item context menus.
 * The media controller is handed to the view model on lifecycle resume.
 */
class PlaylistScreen {

    /**
     * Shared by all rows: a row writes its own index here when its option icon is clicked, and the
     * dialog callbacks in PlEffects read it. It is a plain field, not Compose state, so writing it
     * triggers no recomposition; the dialogs read it only when their callbacks run.
     */
    private var selectedIndex = 0

    /**
     * Entry point for the screen. With a null host it draws nothing and registers no effects;
     * otherwise the list and the effects are composed in the same pass.
     */
    @Composable
    fun PlaylistContent(
        host: MainScreenHost?,
        vm: PlaylistViewModel,
        paddingValues: PaddingValues,
    ) {
        if (host == null) return
        PlaylistList(vm, paddingValues)
        PlEffects(host, vm)
    }

    /**
     * Holds every side effect of the screen and the two dialogs, so PlaylistList itself only draws
     * and forwards events.
     */
    @Composable
    private fun PlEffects(
        host: MainScreenHost,
        vm: PlaylistViewModel,
    ) {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        // The view model gets the back press first; host.showMessage("root_route") is called only
        // when handleBack returns false.
        BackHandler(true) {
            if (!vm.handleBack()) host.showMessage("root_route")
        }
        // Keyed on a constant, this block runs once when PlEffects enters composition and is
        // disposed when it leaves. The top bar, FAB, logging, list clearing and observer setup
        // therefore happen once per visit, not on each recomposition.
        DisposableEffect(true) {
            // drawerState.open is a suspend function, so the click handler launches it in the
            // host's scope instead of calling it directly.
            val openDrawer: () -> Unit = {
                host.scope.launch { host.drawer.drawerState.open() }
            }
            host.model.setTopBar { TopBar(openDrawer) }
            // Clears any FAB the host was showing; this screen draws its own play button inside
            // PlaylistList.
            host.model.setFab {}
            logScreenView(context, "pl_route")
            vm.playlist.clear() // so the names are loaded again each time the screen opens
            // Resume and pause are paired: the controller is attached on ON_RESUME and detached on
            // ON_PAUSE. All other events are ignored.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    vm.attachMediaController(host.model.getMediaController())
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    vm.detachMediaController()
                }
            }
            // A lifecycle that is already resumed replays events up to ON_RESUME to a newly added
            // observer, so the controller is attached right away on first entry too.
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer stops a screen that has left composition from attaching or
            // detaching controllers later.
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
        // Pass the current media controller to the view model whenever it changes.
        val mediaController = host.model.getMediaController()
        // This reruns only when getMediaController returns a different object. It therefore covers
        // a controller that changes while the screen stays resumed, which the observer would not
        // see until the next ON_RESUME.
        LaunchedEffect(mediaController) {
            vm.mediaController = mediaController
        }
        // The dialog stays up while the view model's flag is set. Dismiss clears the flag, and
        // confirm removes the entry at selectedIndex, the row whose menu was last opened.
        if (vm.isRemoveDialogShown()) {
            RemoveDialog(
                { vm.showRemoveDialog(false) },
                { vm.onRemoveEntry(selectedIndex) },
            )
        }
        // The confirm callback forwards the value the dialog reports, together with selectedIndex,
        // to onAddToPlayList.
        if (vm.isAddDialogShown()) {
            AddToPlaylistDialog(
                LocalContext.current,
                { vm.showAddDialog(false) },
                { vm.onAddToPlayList(it, selectedIndex) },
            )
        }
        val action = vm.uiState
        // Each new uiState value restarts this effect. If replacing the value with Dismissed
        // rekeys it, the next run only passes Dismissed to showSnackbar and then stops at the type
        // check, so it cannot loop.
        LaunchedEffect(action) {
            host.model.showSnackbar(action)
            // The view model outlives this screen, so a handed-on event is cleared rather than
            // handed on again when the screen comes back.
            if (action !is SnackbarEvent.Dismissed) vm.uiState = SnackbarEvent.Dismissed()
        }
    }

    /**
     * App bar with the playlist title and a menu icon that runs the drawer-opening lambda built in
     * PlEffects; it has no actions.
     */
    @Composable
    fun TopBar(openDrawer: () -> Unit) {
        TopAppBar(
            title = { Text(text = stringResource(R.string.playlist_title)) },
            navigationIcon = {
                IconButton(onClick = openDrawer) {
                    Icon(imageVector = Icons.Filled.Menu, contentDescription = "")
                }
            },
            actions = {},
            backgroundColor = MaterialTheme.colors.resolveAccent(),
        )
    }

    /**
     * Takes the interface rather than the view model. It reads playlist, isBusy and isPlaylistOpen
     * on each composition, and every click is passed back as a call on that interface.
     */
    @Composable
    fun PlaylistList(
        actions: PlaylistViewModelInterface,
        paddingValues: PaddingValues,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
        ) {
            val entries = actions.playlist
            // The empty-state column is drawn centred in the Box. The LazyColumn below is still
            // composed and then holds only the trailing spacer.
            if (entries.isEmpty()) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .wrapContentSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_56_empty),
                        contentDescription = "",
                        modifier = Modifier.alpha(0.2f),
                    )
                    Text(
                        text = stringResource(R.string.nothing_here),
                        modifier = Modifier.wrapContentSize(),
                        color = MaterialTheme.colors.resolveSubtleText(),
                    )
                }
            }
            LazyColumn {
                // One item per position, without keys. Each lambda captures its index, so
                // callbacks report the position the row had when it was composed.
                for (index in 0 until entries.size) {
                    item {
                        // itemType 0 draws the title row, 1 a playlist entry, 3 a song. Any other
                        // value gets an item that draws nothing.
                        when (entries[index].itemType) {
                            0 -> TitleRow(
                                index,
                                !actions.isBusy(),
                            ) { actions.onItemClick(it) }
                            // An entry's menu offers only removal, so only option 5 is acted on
                            // here.
                            1 -> EntryRow(
                                entries[index],
                                !actions.isBusy(),
                                index,
                                { option -> if (option == 5) actions.showRemoveDialog(true) },
                                { actions.onItemClick(it) },
                            )
                            3 -> SongRow(
                                entries[index],
                                index,
                                !actions.isBusy(),
                                { option ->
                                    // Menu options: 1 queue, 2 favorites, 3 playlist, 4 share, 5 remove
                                    when (option) {
                                        // The row passes false with its own index, whereas the
                                        // play button passes true with index 0.
                                        1 -> actions.onAddToQueue(false, index)
                                        2 -> actions.onAddToFavorites(index)
                                        // The dialog is only flagged here; the target row reaches
                                        // it through selectedIndex, which the option icon set
                                        // before opening the menu.
                                        3 -> actions.showAddDialog(true)
                                        // Share carries the song's uri, not the list index, so it
                                        // stays valid if the list changes before the action runs.
                                        4 -> actions.uiState = SnackbarEvent.Share(entries[index].uriString)
                                        5 -> actions.showRemoveDialog(true)
                                    }
                                },
                                { actions.onItemClick(it) },
                            )
                            else -> Unit
                        }
                    }
                }
                item {
                    // 80dp of trailing space is more than the 56dp FAB plus its 16dp bottom
                    // padding, so the last row can scroll clear of the button.
                    Spacer(modifier = Modifier.height(80.dp))
                }
            }
            // Drawn after the list, so it sits on top of the list. Rows and menu icons are already
            // disabled through their enabled flags while busy.
            if (actions.isBusy()) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(72.dp),
                )
            }
            // Shown only while a playlist is open. The button itself is never disabled, so the
            // busy check happens inside onClick.
            if (actions.isPlaylistOpen) {
                FloatingActionButton(
                    onClick = { if (!actions.isBusy()) actions.onAddToQueue(true, 0) },
                    modifier = Modifier
                        .padding(end = 16.dp, bottom = 16.dp)
                        .align(Alignment.BottomEnd),
                    backgroundColor = fabColor(),
                ) {
                    Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = "")
                }
            }
        }
    }

    /**
     * Title row that reports its index on click. Like the other rows, it ignores clicks while
     * enabled is false.
     */
    @Composable
    private fun TitleRow(
        index: Int,
        enabled: Boolean,
        onClick: (Int) -> Unit,
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(5.dp)
                    .clickable(enabled = enabled) { onClick(index) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.playlist_title),
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .weight(1f),
                    color = MaterialTheme.colors.onSurface,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Icon(
                    painter = painterResource(R.drawable.ic_40_back_arrow),
                    contentDescription = "",
                )
            }
        }
    }

    /**
     * Playlist entry row. menuExpanded is remembered per row, so each row opens and closes its own
     * menu.
     */
    @Composable
    private fun EntryRow(
        entry: RowEntry,
        enabled: Boolean,
        index: Int,
        onOption: (Int) -> Unit,
        onClick: (Int) -> Unit,
    ) {
        var menuExpanded by remember { mutableStateOf(false) }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(5.dp),
            ) {
                // Only this weighted inner Row is clickable. The option icon sits outside it, so
                // tapping the icon opens the menu without firing onClick.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clickable(enabled = enabled) { onClick(index) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_32_playlist_entry),
                        contentDescription = "",
                        modifier = Modifier.size(48.dp),
                    )
                    Text(
                        text = entry.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 10.dp, end = 10.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Box(modifier = Modifier.wrapContentSize()) {
                    Icon(
                        painter = painterResource(R.drawable.ic_24_option),
                        contentDescription = "",
                        modifier = Modifier
                            .size(48.dp)
                            .clickable(enabled = enabled) {
                                // The index is stored before the menu opens, so a dialog opened
                                // from the menu acts on this row.
                                selectedIndex = index
                                menuExpanded = true
                            },
                        tint = MaterialTheme.colors.resolveTint(),
                    )
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                    ) {
                        // Reports option 5 and then collapses the menu, so the menu is closed
                        // before the view model's dialog appears.
                        DropdownMenuLabel(true, R.string.remove_entry) {
                            onOption(5)
                            menuExpanded = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Same layout and click handling as EntryRow, but with the music icon, a text without
     * fillMaxWidth, and five menu options.
     */
    @Composable
    private fun SongRow(
        entry: RowEntry,
        index: Int,
        enabled: Boolean,
        onOption: (Int) -> Unit,
        onClick: (Int) -> Unit,
    ) {
        var menuExpanded by remember { mutableStateOf(false) }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(5.dp),
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clickable(enabled = enabled) { onClick(index) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_40_music_icon),
                        contentDescription = "",
                        modifier = Modifier.size(48.dp),
                    )
                    Text(
                        text = entry.name,
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Box(modifier = Modifier.wrapContentSize()) {
                    Icon(
                        painter = painterResource(R.drawable.ic_24_option),
                        contentDescription = "",
                        modifier = Modifier
                            .size(48.dp)
                            .clickable(enabled = enabled) {
                                // As in EntryRow, selectedIndex is set first, so the
                                // add-to-playlist and remove dialogs act on this song.
                                selectedIndex = index
                                menuExpanded = true
                            },
                        tint = MaterialTheme.colors.resolveTint(),
                    )
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                    ) {
                        // Each label sends its fixed option number and then closes the menu; the
                        // numbers 1 to 5 must match the when in PlaylistList.
                        DropdownMenuLabel(true, R.string.add_to_play_queue) {
                            onOption(1)
                            menuExpanded = false
                        }
                        DropdownMenuLabel(true, R.string.add_to_favorites) {
                            onOption(2)
                            menuExpanded = false
                        }
                        DropdownMenuLabel(true, R.string.add_to_playlist) {
                            onOption(3)
                            menuExpanded = false
                        }
                        DropdownMenuLabel(true, R.string.share) {
                            onOption(4)
                            menuExpanded = false
                        }
                        DropdownMenuLabel(true, R.string.remove_entry) {
                            onOption(5)
                            menuExpanded = false
                        }
                    }
                }
            }
        }
    }

}
// endregion
