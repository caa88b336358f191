/*
 * Shows the favorites as a scrolling list of cards, with an empty-state message and a loading
 * spinner, and connects the screen to MainActivity. Open draws the list through Render, which sees
 * the view model only as FavoritesActions, and then FavoritesEffects, which installs the top bar,
 * FAB, back handling, screen logging and media controller updates, and shows the playlist and
 * remove dialogs. A row tap goes to onItemClick, while a row's menu sends a number that Render
 * turns into queueing, a dialog flag or a share event. The menuIndex field links both halves: the
 * pen icon stores the row index there and the dialog callbacks read it back.
 */
package com.mellaren.musicplayer.favorites

import android.support.v4.media.session.MediaControllerCompat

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

import app.drive.SnackbarEvent
import com.mellaren.musicplayer.activities.MainActivity

import com.mellaren.musicplayer.R
import app.audio.RowEntry as UriItem
import app.audio.getTrackInfo
import app.audio.logScreenView

import app.addtoplaylist.RemoveDialog
import app.addtoplaylist.AddToPlaylistDialog

import app.ui.components.FabButton
import app.ui.components.DropdownMenuLabel as MenuEntry
import app.ui.components.BackHandler
import app.ui.components.resolveSubtleText
import app.ui.components.resolveTint
import app.ui.components.resolveAccent
import favorites.FavoritesActions
import favorites.FavoritesViewModel

/**
 * Holds menuIndex, so one instance has to draw both the rows and the dialogs; with two separate
 * instances the dialogs would read an index the rows never set.
 */
class FavoritesScreen {
    // Index of the entry whose menu was opened last; used by the dialog results
    private var menuIndex = 0

    @Composable
    fun Open(activity: MainActivity?, vm: FavoritesViewModel, paddingValues: PaddingValues) {
        // With no activity nothing is drawn and none of the effects run, so the top bar, FAB and
        // back handling stay as they were.
        if (activity == null) return
        Render(vm, paddingValues)
        FavoritesEffects(vm, activity)
    }

    @Composable
    fun Render(actions: FavoritesActions, paddingValues: PaddingValues) {
        // Not keyed, so this lambda is built once and keeps calling the actions seen on the first
        // composition; every row receives this same instance as onSelect.
        val onIndex = remember { { index: Int -> actions.onItemClick(index) } }
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
        ) {
            val list = actions.favorites
            // This is not an else branch: the LazyColumn below is composed even when the list is
            // empty, and this message is drawn beneath it.
            if (list.isEmpty())
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .wrapContentSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_add_favorite),
                        contentDescription = null,
                        modifier = Modifier.alpha(0.2f)
                    )
                    Text(
                        text = stringResource(id = R.string.add_favorite),
                        modifier = Modifier.wrapContentSize(),
                        color = MaterialTheme.colors.resolveSubtleText()
                    )
                }
            LazyColumn {
                // Lazy list keys must be unique, so two favorites with the same uriString cannot
                // be in the list at once.
                itemsIndexed(list, key = { _, f ->
                    f.uriString
                }) { index, item ->
                    val clickListener: (Int) -> Unit = remember(index, item.uriString) {
                        { action: Int ->
                            when (action) {
                                // Menu actions are matched by number, not by position in the menu:
                                // "play" sends 1, "new" sends 3, "edit" sends 4, "remove" sends 5.
                                // A new entry must use a number that this when also handles, or
                                // its tap does nothing.
                                1 -> actions.onAddToQueue(false, index)
                                // The dialog does not get this index; its result uses menuIndex,
                                // which the pen icon set to the same row just before the menu
                                // opened.
                                3 -> actions.isPlaylistDialogShown = true
                                4 -> actions.event = SnackbarEvent.Share(item.uriString)
                                5 -> actions.isRemoveDialogShown = true
                            }
                        }
                    }
                    // Rows are disabled while loading, so no tap or menu can start a second
                    // operation until isLoading turns false.
                    UriEntry(
                        item, index,
                        actions.isLoading.not(),
                        clickListener,
                        onIndex
                    )
                }
                // Adds 72dp of empty room after the last entry, so it can be scrolled up clear of
                // the bottom edge.
                item { Spacer(modifier = Modifier.height(72.dp)) }
            }
            // Drawn last in the Box, so the spinner sits on top of the list and the empty message.
            if (actions.isLoading)
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(72.dp)
                )
        }
    }

    @Composable
    private fun UriEntry(
        item: UriItem,
        index: Int,
        enabled: Boolean,
        onMenu: (Int) -> Unit,
        onSelect: (Int) -> Unit
    ) {
        val ctx = LocalContext.current
        // Each row keeps its own menu state, so opening one row's menu does not open any other.
        var menuExpanded by remember { mutableStateOf(false) }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp)
        ) {
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp)
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clickable(enabled = enabled) { onSelect(index) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The resolved image uri is cached until item.uriString changes, so getTrackInfo is
                    // not called again on every recomposition.
                    val imageUri by remember(item.uriString) {
                        mutableStateOf(getTrackInfo(ctx, item.uriString).first)
                    }
                    // The same placeholder drawable appears while the image loads, when loading
                    // fails, and when imageUri is null.
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(imageUri)
                            .crossfade(true)
                            .build(),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        placeholder = painterResource(id = R.drawable.ic_placeholder),
                        error = painterResource(id = R.drawable.ic_placeholder),
                        fallback = painterResource(id = R.drawable.ic_placeholder)
                    )
                    Text(
                        text = item.name,
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Box(modifier = Modifier.wrapContentSize()) {
                    Icon(
                        painter = painterResource(id = R.drawable.icon_pen_menu),
                        contentDescription = null,
                        modifier = Modifier
                            .size(48.dp)
                            .clickable(enabled = enabled) {
                                // menuIndex is a plain field and not Compose state, so writing it
                                // causes no recomposition; it is read later when a dialog callback
                                // fires. Example: the pen on the third row sets 2, choosing remove
                                // sends 5, and confirming the dialog calls onRemoveEntry(2).
                                menuIndex = index
                                menuExpanded = true
                            },
                        tint = MaterialTheme.colors.resolveTint()
                    )
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false }
                    ) {
                        // The menu lists new, play, edit, remove, but sends 3, 1, 4, 5, so
                        // reordering entries here does not change what each one does.
                        MenuEntry(true, R.string.option_new) {
                            onMenu(3)
                            // The menu closes after each choice, so it does not stay open on top
                            // of the dialog that choice may show.
                            menuExpanded = false
                        }
                        MenuEntry(true, R.string.play) {
                            onMenu(1)
                            menuExpanded = false
                        }
                        MenuEntry(true, R.string.edit) {
                            onMenu(4)
                            menuExpanded = false
                        }
                        MenuEntry(true, R.string.remove) {
                            onMenu(5)
                            menuExpanded = false
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun FavoritesEffects(vm: FavoritesViewModel, activity: MainActivity) {
        val ctx = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        BackHandler(enabled = true) {
            // cancelPending returning false means the screen has nothing of its own to close first,
            // so back falls through to the root route.
            if (!vm.cancelPending()) activity.showMessage("root_route")
        }
        // Keyed on a constant, so this runs once when the screen enters composition and its
        // onDispose runs only when it leaves.
        DisposableEffect(true) {
            activity.model.setTopBar {
                FavoritesBar(activity = activity)
            }
            activity.model.setFab {
                // The FAB lambda checks isFabVisible on each composition, so the button can appear
                // or vanish without reinstalling the FAB.
                if (vm.isFabVisible())
                    FabButton(R.drawable.ic_play) {
                        // Taps during loading are ignored; otherwise the whole list is queued with
                        // true and index 0, unlike the row menu's play, which passes false and the
                        // row's index.
                        if (!vm.isLoading) vm.onAddToQueue(true, 0)
                    }
            }
            logScreenView(ctx, "fav_route")
            val lifecycleObserver = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME)
                    // Each resume hands the view model the activity's current controller again,
                    // covering a controller that changed while the screen was in the background.
                    vm.attachMediaController(activity.model.mediaController)
            }
            lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
            onDispose {
                // Only the observer is removed here; the top bar and FAB set above remain on the
                // activity model.
                lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            }
        }

        val controller: MediaControllerCompat? = activity.model.mediaController
        // This runs again each time the controller reference changes, including when it
        // turns null.
        LaunchedEffect(controller) {
            vm.mediaController = controller
        }

        if (vm.isPlaylistDialogShown)
            // The playlist result is applied to menuIndex, the row whose menu was opened last.
            AddToPlaylistDialog(
                LocalContext.current,
                { vm.isPlaylistDialogShown = false },
                { vm.onAddToPlayList(it, menuIndex) }
            )

        if (vm.isRemoveDialogShown)
            RemoveDialog(
                { vm.isRemoveDialogShown = false },
                { vm.onRemoveEntry(menuIndex) }
            )
        // LaunchedEffect also runs once when the screen first composes, so whatever event is
        // current then is passed to showSnackbar straight away.
        val event = vm.event
        // This runs again only when event changes, so setting the same event twice does not
        // send a second request.
        LaunchedEffect(event) { activity.model.showSnackbar(event) }
    }

    @Composable
    fun FavoritesBar(activity: MainActivity) {
        // The back arrow always goes to the root route and, unlike the system back in
        // FavoritesEffects, never calls cancelPending first.
        TopAppBar(
            title = {
                Text(text = stringResource(R.string.fav_bar))
            },
            navigationIcon = {
                IconButton(onClick = {
                    activity.showMessage("root_route")
                }) {
                    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = null)
                }
            },
            actions = {},
            backgroundColor = MaterialTheme.colors.resolveAccent()
        )
    }
}
