/*
 * Draws a playlist screen with Compose, driven by a view model. It shows either the list of
 * playlists or the entries of one opened playlist. Open draws the list through Render and wires
 * side effects through PlEffects: top bar, an empty floating button slot, back handling, media
 * controller hand-off, dialogs and snackbars. Each row reports its menu choice as an integer code
 * from 1 to 5, and Render turns that code into a view model call. The row menu also writes
 * selectedIndex, a field on the PLScreen instance that the remove and add dialogs read when
 * confirmed, so a row's menu must be opened before its dialog acts.
 */
package com.mellaren.musicplayer.playlist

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
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mellaren.musicplayer.R
import app.drive.SnackbarEvent
import com.mellaren.musicplayer.activities.MainActivity
import app.addtoplaylist.RemoveDialog as DeleteDialog
import app.addtoplaylist.AddToPlaylistDialog as PlaylistNameDialog
import app.ui.components.BackHandler as BackPressHandler
import app.ui.components.getHighlightColor
import app.ui.components.DropdownMenuLabel as MenuItem
import app.ui.components.resolveTint
import app.ui.components.resolveSubtleText
import app.ui.components.resolveAccent
import app.audio.getTrackInfo
import app.audio.RowEntry as PlItem
import app.audio.logScreenView

/**
 * Holds selectedIndex across the composables below. That field is a plain var, not Compose state,
 * so writing it never triggers recomposition. It is only read inside the dialog callbacks, at the
 * moment they fire.
 */
class PLScreen {

    // index of the entry whose menu was opened last
    private var selectedIndex = 0

    @Composable
    fun Open(activity: MainActivity?, vm: PlViewModel, paddingValues: PaddingValues) {
        // With no activity, nothing is drawn and none of the effects, back handler or dialogs are
        // installed.
        if (activity == null) return

        Render(vm, paddingValues)
        PlEffects(activity, vm)
    }

    @Composable
    fun PlBar(activity: MainActivity, vm: PlViewModel) {
        // When a playlist is open, the title is the name of its first entry, or empty if it has no
        // entries. The back arrow leaves for the root route only when no playlist is open, and
        // otherwise calls handleBack without checking its result, unlike the system back handler
        // below.
        TopAppBar(
            title = {
                Text(if (vm.isPlaylistOpen) vm.playlist.firstOrNull()?.name.orEmpty() else stringResource(R.string.playlists))
            },
            navigationIcon = {
                IconButton(onClick = {
                    if (!vm.isPlaylistOpen) activity.showMessage("root_route")
                    else vm.handleBack()
                }) {
                    Icon(Icons.Default.ArrowBack, null)
                }
            },
            actions = {},
            backgroundColor = MaterialTheme.colors.resolveAccent()
        )
    }

    @Composable
    private fun PlEffects(activity: MainActivity, vm: PlViewModel) {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        BackPressHandler(true) {
            // vm.handleBack() returns false once nothing is left to go back to, and only then does
            // the screen leave for the root route.
            if (!vm.handleBack()) activity.showMessage("root_route")
        }
        // The constant key makes this effect run once when PlEffects enters composition, replacing
        // the activity's top bar and clearing its floating button. The onDispose block runs once
        // when PlEffects leaves composition.
        DisposableEffect(true) {
            activity.model.setTopBar { PlBar(activity, vm) }
            activity.model.setFab {}
            logScreenView(context, "pl_route")
            // Hands the activity's current controller to the view model again on every resume, for
            // example after returning from the background. This is a second path alongside the
            // LaunchedEffect below.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    vm.attachMediaController(activity.model.mediaController)
                }
            }
            // LifecycleRegistry delivers the events up to the current state to a newly added
            // observer, so an already resumed screen gets ON_RESUME right away.
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
                // Removing the observer keeps it from outliving the screen and calling into a view
                // model that is no longer shown.
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
        val compat = activity.model.mediaController
        // Re-runs whenever the media controller instance changes, so a controller that
        // becomes available after the first composition still reaches the view model.
        LaunchedEffect(compat) {
            vm.mediaController = compat
        }
        if (vm.isRemoveDialogShown()) {
            // Dismissing only hides the dialog. Confirming removes the entry at selectedIndex, the
            // row whose menu opened the dialog.
            DeleteDialog({ vm.showRemoveDialog(false) }, { vm.onRemoveEntry(selectedIndex) })
        }
        if (vm.isAddDialogShown()) {
            // The confirm callback passes the value the dialog supplies together with
            // selectedIndex, so the entry added is the row whose menu was last opened.
            PlaylistNameDialog(
                LocalContext.current,
                { vm.showAddDialog(false) },
                { vm.onAddToPlayList(it, selectedIndex) }
            )
        }
        val action = vm.uiState
        // Keyed on uiState, so a snackbar is shown on first composition and again each time the
        // state changes to a value not equal to the previous one. Setting an equal value again
        // does not restart the effect.
        LaunchedEffect(action) {
            activity.model.showSnackbar(action)
        }
    }

    @Composable
    private fun PlEntry(
        entry: PlItem,
        enabled: Boolean,
        index: Int,
        onOption: (Int) -> Unit,
        onClick: (Int) -> Unit
    ) {
        // Remembered per list item, so each row keeps its own menu open or closed.
        var expanded by remember { mutableStateOf(false) }
        Card(Modifier.fillMaxWidth().padding(5.dp)) {
            Row(Modifier.fillMaxWidth().padding(5.dp)) {
                Row(
                    Modifier.weight(1f).height(48.dp).clickable(enabled = enabled) { onClick(index) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(painterResource(R.drawable.ic_playlist), null, Modifier.size(48.dp))
                    Text(
                        entry.name,
                        Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Box(Modifier.wrapContentSize()) {
                    Icon(
                        painterResource(R.drawable.ic_more),
                        null,
                        Modifier.size(48.dp).clickable(enabled = enabled) {
                            // Recorded before the menu opens, so a dialog confirmed later acts on
                            // this row.
                            selectedIndex = index
                            expanded = true
                        },
                        tint = MaterialTheme.colors.resolveTint()
                    )
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        MenuItem(true, R.string.delete) {
                            onOption(5)
                            expanded = false
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun UriEntry(
        entry: PlItem,
        index: Int,
        enabled: Boolean,
        onOption: (Int) -> Unit,
        onClick: (Int) -> Unit
    ) {
        val context = LocalContext.current
        var expanded by remember { mutableStateOf(false) }
        Card(Modifier.fillMaxWidth().padding(5.dp)) {
            Row(Modifier.fillMaxWidth().padding(5.dp)) {
                Row(
                    Modifier.weight(1f).height(48.dp).clickable(enabled = enabled) { onClick(index) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Keyed on the uri string, so getTrackInfo runs synchronously during
                    // composition once per uri, not on every recomposition. A different uri at
                    // this position reloads it.
                    val artUri by remember(entry.uriString) {
                        mutableStateOf(getTrackInfo(context, entry.uriString).first)
                    }
                    val request = ImageRequest.Builder(LocalContext.current)
                        .data(artUri)
                        .crossfade(true)
                        .build()
                    // The same icon is shown while loading, when loading fails, and when the art
                    // value is null.
                    AsyncImage(
                        model = request,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        placeholder = painterResource(R.drawable.ic_music),
                        error = painterResource(R.drawable.ic_music),
                        fallback = painterResource(R.drawable.ic_music)
                    )
                    Text(
                        entry.name,
                        Modifier.padding(start = 10.dp, end = 10.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Box(Modifier.wrapContentSize()) {
                    Icon(
                        painterResource(R.drawable.ic_more),
                        null,
                        Modifier.size(48.dp).clickable(enabled = enabled) {
                            selectedIndex = index
                            expanded = true
                        },
                        tint = MaterialTheme.colors.resolveTint()
                    )
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        MenuItem(true, R.string.play) {
                            onOption(1)
                            expanded = false
                        }
                        MenuItem(true, R.string.add_to_queue) {
                            onOption(2)
                            expanded = false
                        }
                        MenuItem(true, R.string.add_to_playlist) {
                            onOption(3)
                            expanded = false
                        }
                        MenuItem(true, R.string.details) {
                            onOption(4)
                            expanded = false
                        }
                        MenuItem(true, R.string.delete) {
                            onOption(5)
                            expanded = false
                        }
                    }
                }
            }
        }
    }

    @Composable
    fun Render(actions: PlInfo, paddingValues: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(paddingValues)) {
            val list = actions.playlist
            if (list.isEmpty()) {
                Column(
                    Modifier.align(Alignment.Center).wrapContentSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(painterResource(R.drawable.ic_empty), null, Modifier.alpha(0.2f))
                    Text(
                        stringResource(R.string.no_items),
                        Modifier.wrapContentSize(),
                        color = MaterialTheme.colors.resolveSubtleText()
                    )
                }
            }
            LazyColumn {
                // Items are added by index with no keys, so remembered row state such as an open
                // menu or loaded art belongs to a position, not to an entry. Each item lambda
                // captures its own i.
                for (i in 0 until list.size) {
                    item {
                        if (!actions.isPlaylistOpen) {
                            PlEntry(
                                list[i],
                                !actions.isBusy(),
                                i,
                                { option -> if (option == 5) actions.showRemoveDialog(true) },
                                { actions.onItemClick(it) }
                            )
                        } else {
                            UriEntry(
                                list[i],
                                i,
                                !actions.isBusy(),
                                { option ->
                                    when (option) {
                                        1 -> actions.onAddToQueue(false, i)
                                        2 -> actions.onAddToFavorites(i)
                                        3 -> actions.showAddDialog(true)
                                        4 -> actions.uiState = SnackbarEvent.Share(list[i].uriString)
                                        5 -> actions.showRemoveDialog(true)
                                    }
                                },
                                { actions.onItemClick(it) }
                            )
                        }
                    }
                }
                // The 72dp of trailing space lets the last row scroll clear of the floating
                // button, which sits at the bottom end with 16dp padding.
                item { Spacer(Modifier.height(72.dp)) }
            }
            if (actions.isBusy()) {
                // Drawn last, so it overlays the centre of the list while the rows are disabled.
                CircularProgressIndicator(Modifier.align(Alignment.Center).size(72.dp))
            }
            if (actions.isPlaylistOpen) {
                FloatingActionButton(
                    onClick = { if (!actions.isBusy()) actions.onAddToQueue(true, 0) },
                    modifier = Modifier.padding(end = 16.dp, bottom = 16.dp).align(Alignment.BottomEnd),
                    backgroundColor = getHighlightColor()
                ) {
                    Icon(Icons.Default.PlayArrow, null)
                }
            }
        }
    }
}
