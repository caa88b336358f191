/*
 * A Compose screen that lists album entries from a view model. At the top level each entry is an
 * album card with artwork; below it, each entry is a file row with an overflow menu of four
 * options. Open draws the list through Render, which sees only the AlbumActions interface. It then
 * installs AlbumEffects, which sets up the top bar, the play button, the resume observer, the
 * media controller handoff, the playlist dialog and the snackbar forwarding. The menuIndex field
 * carries the row chosen in a menu over to the dialog, which is shown outside the list.
 */
package com.mellaren.musicplayer.albums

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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import coil.request.ImageRequest
import app.albums.AlbumActions
import app.albums.AlbumViewModel
import app.drive.SnackbarEvent
import com.mellaren.musicplayer.activities.MainActivity
import app.audio.RowEntry as AlbumItem
import app.audio.getAlbumArtUri
import com.mellaren.musicplayer.R
import app.audio.logScreenView
import app.addtoplaylist.AddToPlaylistDialog as InputDialog
import app.ui.components.IconToggleItem as ActionIcon
import app.ui.components.BackHandler as BackPressHandler
import app.ui.components.FabButton
import app.ui.components.DropdownMenuLabel as MenuEntry
import app.ui.components.resolveAccent
import app.ui.components.getReadableTextSize as bodyTextSize
import app.ui.components.resolveSubtleText
import app.ui.components.resolveTint

/**
 * The composables are members rather than top-level functions, so UriEntry can write menuIndex and
 * AlbumEffects can read it from a separate composition scope.
 */
class AlbumScreen {

    // Index of the entry whose menu was opened last; handed to the dialog result.
    private var menuIndex = 0

    @Composable
    fun Open(activity: MainActivity?, vm: AlbumViewModel, paddingValues: PaddingValues) {
        // With no activity, nothing is drawn and no effects run, so the top bar, play button and
        // observers are never installed.
        if (activity == null) return
        // Render needs only AlbumActions, so the same list UI works with any implementation; the
        // effects below need the concrete view model and the activity.
        Render(vm, paddingValues)
        AlbumEffects(vm, activity)
    }

    @Composable
    fun Render(actions: AlbumActions, paddingValues: PaddingValues) {
        // Remembered without keys, so every row receives the same lambda instance on each
        // recomposition instead of a new one per pass.
        val onItemClick: (Int) -> Unit = remember { { index -> actions.onItemClick(index) } }
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            val items = actions.items
            // The empty placeholder is drawn in addition to the list, not instead of it; the
            // LazyColumn below still composes and then holds only the trailing spacer.
            if (items.isEmpty()) {
                Column(
                    modifier = Modifier.align(Alignment.Center).wrapContentSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        painterResource(R.drawable.ic_empty),
                        contentDescription = null,
                        modifier = Modifier.alpha(0.2f)
                    )
                    Text(
                        stringResource(R.string.no_items),
                        fontSize = bodyTextSize(),
                        modifier = Modifier.wrapContentSize(),
                        color = MaterialTheme.colors.resolveSubtleText()
                    )
                }
            }
            LazyColumn {
                itemsIndexed(items) { index, item ->
                    if (actions.isTopLevel) {
                        // Passing !isLoading as enabled makes every row ignore taps until the
                        // current load finishes.
                        AlbumEntry(item, index, !actions.isLoading, onItemClick)
                    } else {
                        // Keyed on index and path, so when the list changes the lambda is rebuilt
                        // and option 4 shares the current item's uriString rather than an old one.
                        val onOption: (Int) -> Unit = remember(index, item.path) {
                            { option ->
                                when (option) {
                                    // The play button makes the same call with true and index 0;
                                    // here the flag is false and the row's own index is used.
                                    1 -> actions.onAddToQueue(false, index)
                                    2 -> actions.onAddToFavorites(index)
                                    // This only raises the flag; AlbumEffects sees it on the next
                                    // composition and opens the dialog, which reads the row from
                                    // menuIndex.
                                    3 -> actions.isSelectionMode = true
                                    // AlbumEffects watches event and passes each new value on to
                                    // the activity's snackbar.
                                    4 -> actions.event = SnackbarEvent.Share(item.uriString)
                                }
                            }
                        }
                        UriEntry(item, index, !actions.isLoading, onOption, onItemClick)
                    }
                }
                // Adds 80dp of space after the last row so it can scroll clear of bottom overlays
                // such as the play button this screen installs.
                item {
                    Spacer(modifier = Modifier.height(80.dp))
                }
            }
            // The spinner is drawn last inside the Box, so it sits on top of both the list and the
            // empty placeholder.
            if (actions.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(72.dp))
            }
        }
    }

    @Composable
    fun AlbumBar(activity: MainActivity, vm: AlbumViewModel) {
        // The title shows vm.title only below the top level. The arrow mirrors the back handler,
        // going to the root route at the top level and otherwise calling handleBack, whose result
        // is not checked here.
        TopAppBar(
            title = {
                Text(if (!vm.isTopLevel) vm.title else stringResource(R.string.albums))
            },
            navigationIcon = {
                IconButton(onClick = {
                    if (vm.isTopLevel) activity.showMessage("root_route") else vm.handleBack()
                }) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                ActionIcon(vm.isTopLevel, R.drawable.ic_add, R.string.add) { vm.refresh() }
            },
            backgroundColor = MaterialTheme.colors.resolveAccent()
        )
    }

    @Composable
    private fun AlbumEffects(vm: AlbumViewModel, activity: MainActivity) {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        BackPressHandler(true) {
            // handleBack returns false at the top level; only then does back leave this screen for the
            // root route.
            if (!vm.handleBack()) activity.showMessage("root_route")
        }
        // A constant key runs this block once when the screen enters composition and disposes it
        // once when it leaves. The installed top bar and button lambdas read vm state whenever
        // they compose, so they stay current.
        DisposableEffect(true) {
            activity.model.setTopBar { AlbumBar(activity, vm) }
            activity.model.setFab {
                // The button appears only while fabVisible is true. Taps during a load are
                // dropped; otherwise playback is queued from index 0.
                if (vm.fabVisible) {
                    FabButton(R.drawable.ic_play) {
                        if (!vm.isLoading) vm.onAddToQueue(true, 0)
                    }
                }
            }
            logScreenView(context, "album_route")
            // The controller is read when the event fires, not when the observer is created.
            // Because a lifecycle replays events to a newly added observer, onConnected also runs
            // on first display if the owner is already resumed.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    vm.onConnected(activity.model.mediaController)
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer on dispose stops onConnected calls after the screen has left
            // composition.
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
        // Read during composition, so a new controller from the activity model restarts the effect
        // below and reassigns it to the view model.
        val controller = activity.model.mediaController
        LaunchedEffect(controller) {
            vm.mediaController = controller
        }
        // Dismissing the dialog clears the flag; its result callback hands the value to
        // addToPlaylist together with the row last recorded in menuIndex.
        if (vm.isSelectionMode) {
            InputDialog(LocalContext.current, { vm.isSelectionMode = false }, { vm.addToPlaylist(it, menuIndex) })
        }
        val event = vm.event
        // Runs on first composition with whatever event is current, and again only when the event
        // changes to an unequal value.
        LaunchedEffect(event) {
            activity.model.showSnackbar(event)
        }
    }

    @Composable
    private fun AlbumEntry(item: AlbumItem, index: Int, enabled: Boolean, onClick: (Int) -> Unit) {
        val context = LocalContext.current
        Card(modifier = Modifier.fillMaxWidth().padding(5.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(5.dp)
                    .clickable(enabled = enabled) { onClick(index) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keyed on the album name, so the art lookup runs once per name rather than on
                // every recomposition, and runs again if the name changes.
                val artUri by remember(item.name) {
                    mutableStateOf(getAlbumArtUri(context, item.name))
                }
                // The album icon serves as placeholder, error and fallback image, so an album with
                // no art URI or a failed load still shows an icon.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current).data(artUri).crossfade(true).build(),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    placeholder = painterResource(R.drawable.ic_album),
                    error = painterResource(R.drawable.ic_album),
                    fallback = painterResource(R.drawable.ic_album)
                )
                // Limited to one line, with an ellipsis, so long album names keep every card the
                // same height.
                Text(
                    item.name,
                    modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp),
                    fontSize = bodyTextSize(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }

    @Composable
    private fun UriEntry(
        item: AlbumItem,
        index: Int,
        enabled: Boolean,
        onOption: (Int) -> Unit,
        onClick: (Int) -> Unit
    ) {
        // Each row owns its own menu state, so opening one row's menu leaves the others closed.
        var showMenu by remember { mutableStateOf(false) }
        Card(modifier = Modifier.fillMaxWidth().padding(5.dp)) {
            Row(modifier = Modifier.fillMaxWidth().padding(5.dp)) {
                // The weight gives this clickable area all the width the 48dp menu icon leaves
                // free, so a tap on the menu icon never opens the entry.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clickable(enabled = enabled) { onClick(index) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painterResource(R.drawable.ic_file),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp)
                    )
                    Text(
                        item.name,
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                        fontSize = bodyTextSize(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Box(modifier = Modifier.wrapContentSize()) {
                    Icon(
                        painterResource(R.drawable.ic_more),
                        contentDescription = null,
                        modifier = Modifier
                            .size(48.dp)
                            .clickable(enabled = enabled) {
                                // Recorded before the menu opens, so option 3 later reports this
                                // row to addToPlaylist through the shared field, even though the
                                // dialog is shown outside the list.
                                menuIndex = index
                                showMenu = true
                            },
                        tint = MaterialTheme.colors.resolveTint()
                    )
                    // Each entry passes its option number, 1 to 4, to Render's onOption, then
                    // closes the menu. An outside tap closes the menu without choosing an option.
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        MenuEntry(true, R.string.menu_play) {
                            onOption(1)
                            showMenu = false
                        }
                        MenuEntry(true, R.string.menu_queue) {
                            onOption(2)
                            showMenu = false
                        }
                        MenuEntry(true, R.string.menu_edit) {
                            onOption(3)
                            showMenu = false
                        }
                        MenuEntry(true, R.string.menu_info) {
                            onOption(4)
                            showMenu = false
                        }
                    }
                }
            }
        }
    }
}
