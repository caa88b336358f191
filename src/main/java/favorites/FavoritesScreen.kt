/*
 * Draws the favourites screen in Compose and hooks it into a shared MainScreenHost. screenContent
 * first draws the list from the actions' favorites and isLoading, then runs favoritesEffects.
 * Those effects install the top bar and FAB, log the screen view, clear the favourites and tie the
 * media controller to the lifecycle. They also show the playlist and remove dialogs and pass
 * snackbar events to the host. Row taps and menu choices either call the view model or set its
 * dialog flags and event. The options icon writes the row's index into selectedIndex before its
 * menu opens, so a dialog opened from that menu acts on that row.
 */
package favorites

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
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
import app.addtoplaylist.AddToPlaylistDialog
import app.addtoplaylist.RemoveDialog
import app.audio.RowEntry
import app.audio.logScreenView
import app.drive.MainScreenHost
import app.drive.SnackbarEvent
import app.ui.components.BackHandler
import app.ui.components.DropdownMenuLabel
import app.ui.components.FabButton
import app.ui.components.resolveAccent
import app.ui.components.resolveSubtleText
import app.ui.components.resolveTint
import com.mellaren.musicplayer.R
import kotlinx.coroutines.launch

class FavoritesScreen {

    /**
     * Draws nothing in the list itself, only the dialogs, and keeps the screen's host state and
     * view model in step while it stays in composition.
     */
    @Composable
    private fun favoritesEffects(vm: FavoritesViewModel, host: MainScreenHost) {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        // The view model takes the back press when cancelPending returns true. Any other result
        // sends "root_route" to host.showMessage.
        BackHandler(enabled = true) {
            when (vm.cancelPending()) {
                true -> Unit
                else -> host.showMessage("root_route")
            }
        }
        // The constant key runs this setup once when the screen enters composition, and onDispose
        // runs once when it leaves.
        DisposableEffect(true) {
            // DrawerState.open suspends, so it is launched in the host's coroutine scope rather
            // than called directly from a click.
            val openDrawer: () -> Unit = {
                host.scope.launch { host.drawer.drawerState.open() }
            }
            host.model.setTopBar { topBar(openDrawer) }
            host.model.setFab {
                // The visibility check runs each time the host composes the FAB, so no button is
                // drawn while isFabVisible returns false.
                if (vm.isFabVisible()) {
                    FabButton(R.drawable.ic_24_fab_queue) {
                        // While isLoading is true, the FAB does nothing. Index 0 with true is
                        // passed for the queue action from the FAB.
                        if (!vm.isLoading) vm.onAddToQueue(true, 0)
                    }
                }
            }
            logScreenView(context, "fav_route")
            vm.favorites.clear() // so the list is loaded again each time the screen opens
            // Resume and pause pair each attach with a release, so the view model holds the host's
            // controller only while the screen is in the foreground.
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> vm.attachMediaController(host.model.getMediaController())
                    Lifecycle.Event.ON_PAUSE -> vm.releaseMediaController()
                    else -> Unit
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Remove the observer so a disposed screen does not keep getting lifecycle events, and
            // release the controller as a pause would, as no pause comes for a screen left.
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                vm.releaseMediaController()
            }
        }
        // The controller is read on every recomposition. The effect is keyed on it, so it copies a
        // new instance into the view model only when the host returns a different one.
        val mediaController = host.model.getMediaController()
        LaunchedEffect(mediaController) { vm.mediaController = mediaController }
        // selectedIndex is read when a playlist is picked, not when the dialog opens, so it is the
        // index most recently written by a row's options icon.
        if (vm.isPlaylistDialogShown) AddToPlaylistDialog(context, { vm.isPlaylistDialogShown = false }, { vm.onAddToPlayList(it, selectedIndex) })
        if (vm.isRemoveDialogShown) {
            // The dialog removes the entry at selectedIndex as it stands when onRemove fires.
            RemoveDialog(
                onDismissDlg = { vm.isRemoveDialogShown = false },
                onRemove = { vm.onRemoveEntry(selectedIndex) }
            )
        }
        // The effect is keyed on the event, so each new event is passed to the host once.
        val event = vm.event
        // Resetting to Dismissed starts this effect again with the Dismissed value. The type check
        // then stops it, so the reset does not repeat.
        LaunchedEffect(event) {
            host.model.showSnackbar(event)
            // The view model outlives this screen, so a handed-on event is cleared rather than
            // handed on again when the screen comes back.
            if (event !is SnackbarEvent.Dismissed) vm.event = SnackbarEvent.Dismissed()
        }
    }

    /**
     * Draws one row: a clickable title area and an options icon with its own dropdown. Both report
     * the row's index to the caller.
     */
    @Composable
    private fun favoriteItem(
        item: RowEntry, index: Int, enabled: Boolean,
        onMenuAction: (Int) -> Unit, onSelectIndex: (Int) -> Unit
    ) {
        // Remembered per row, so opening one row's menu leaves the others closed.
        var expanded by remember { mutableStateOf(false) }

        Surface(modifier = Modifier.fillMaxWidth().padding(5.dp)) {

            Row(modifier = Modifier.fillMaxWidth().padding(5.dp)) {

                // The row is clickable only when enabled. The caller passes !isLoading, so taps
                // are ignored while the progress indicator shows.
                Row(
                    modifier = Modifier.weight(1f).height(48.dp).clickable(enabled = enabled) { onSelectIndex(index) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_40_music_icon),
                        contentDescription = "",
                        modifier = Modifier.size(48.dp)
                    )
                    Text(
                        text = item.name,
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                // The options icon is disabled together with the row while loading, so no menu or
                // dialog can open for a row during a load.
                Box(modifier = Modifier.wrapContentSize()) {
                    Icon(
                        painter = painterResource(R.drawable.ic_24_option),
                        contentDescription = "",
                        modifier = Modifier.size(48.dp).clickable(enabled = enabled) {
                            // A plain field write, not state, so it causes no recomposition. It
                            // has to happen before a menu choice opens a dialog that reads it.
                            selectedIndex = index
                            expanded = true
                        },
                        tint = MaterialTheme.colors.resolveTint()
                    )

                    // Each label reports a fixed action code to the caller and then closes the
                    // menu, whether or not the caller acts on it.
                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        DropdownMenuLabel(true, R.string.add_to_play_queue) {
                            onMenuAction(1)
                            expanded = false
                        }
                        DropdownMenuLabel(true, R.string.add_to_playlist) {
                            onMenuAction(3)
                            expanded = false
                        }
                        DropdownMenuLabel(true, R.string.share) {
                            onMenuAction(4)
                            expanded = false
                        }
                        DropdownMenuLabel(true, R.string.remove_entry) {
                            onMenuAction(5)
                            expanded = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Plain field shared by every row and both dialogs. It lives as long as this FavoritesScreen
     * instance and starts at 0 before any options icon is tapped.
     */
    private var selectedIndex: Int = 0

    /**
     * The navigation icon calls the drawer-opening lambda passed in from the setup effect. The
     * actions slot is left empty.
     */
    @Composable
    fun topBar(openDrawer: () -> Unit) {
        TopAppBar(
            title = FavoritesComposables.titleContent,
            navigationIcon = {
                IconButton(onClick = openDrawer) { Icon(Icons.Filled.Menu, null) }
            },
            actions = { },
            backgroundColor = MaterialTheme.colors.resolveAccent()
        )
    }

    /**
     * With no host, nothing is drawn and no effects run. Otherwise the list is composed before the
     * effects.
     */
    @Composable
    fun screenContent(host: MainScreenHost?, vm: FavoritesViewModel, paddingValues: PaddingValues) {
        if (host == null) return
        favoritesList(vm, paddingValues)
        favoritesEffects(vm, host)
    }

    /**
     * Reads only FavoritesActions members, so the view model is passed in through that type.
     */
    @Composable
    fun favoritesList(actions: FavoritesActions, paddingValues: PaddingValues) {
        val items = actions.favorites

        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Only the centred placeholder depends on emptiness. The LazyColumn below is still
            // composed, holding just its trailing item.
            if (items.isEmpty()) {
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
                        color = MaterialTheme.colors.resolveSubtleText()
                    )
                }
            }

            LazyColumn {
                // Each row captures its own index. For example, choosing queue on the third row
                // calls onAddToQueue(false, 2), while the FAB always sends (true, 0).
                for (index in 0 until items.size) {
                    item {
                        favoriteItem(
                            item = items[index], index = index, enabled = !actions.isLoading,
                            onMenuAction = { menuAction ->
                                // 1: add to play queue, 3: add to playlist, 4: share, 5: remove
                                when (menuAction) {
                                    1 -> actions.onAddToQueue(false, index)
                                    3 -> actions.isPlaylistDialogShown = true
                                    // Setting event with the row's uriString triggers the keyed
                                    // LaunchedEffect in favoritesEffects, which passes the share
                                    // to the host's snackbar.
                                    4 -> actions.event = SnackbarEvent.Share(items[index].uriString)
                                    5 -> actions.isRemoveDialogShown = true
                                }
                            },
                            onSelectIndex = { actions.onItemClick(it) },
                        )
                    }
                }

                // A 100 dp trailing spacer keeps the last row from sitting under the FAB.
                item(content = FavoritesComposables.itemContent)
            }
            // Composed last inside the Box, so the indicator sits over the list and any empty
            // placeholder while rows are disabled.
            if (actions.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(72.dp))
            }
        }
    }
}
