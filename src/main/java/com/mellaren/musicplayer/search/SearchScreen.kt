/*
 * Builds a Compose search screen that shows a query field, a list of matching entries and a
 * per-entry action menu, forwarding every user action to a SearchCallbacks implementation. Open
 * renders the screen and installs its side effects only when an activity is present. SearchEffects
 * sets the activity's top bar and FAB, logs the screen view, hands the media controller to the
 * view model, and shows the playlist dialog and snackbars driven by view-model state. The only
 * state the class keeps itself is selectedIndex: UriEntry writes it when a menu opens, and the
 * playlist dialog reads it on confirm, so a menu must be opened before its dialog action runs.
 */
package com.mellaren.musicplayer.search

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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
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
import com.mellaren.musicplayer.R
import app.audio.RowEntry as UriItem
import app.drive.SnackbarEvent
import com.mellaren.musicplayer.activities.MainActivity
import app.addtoplaylist.AddToPlaylistDialog
import app.audio.logScreenView
import app.ui.components.BackHandler
import app.ui.components.DropdownMenuLabel as DropMenuItem
import app.ui.components.resolveHintText
import app.ui.components.resolveTint
import app.ui.components.resolveAccent
import search.SearchCallbacks
import search.SearchViewModel
import kotlinx.coroutines.launch
import java.util.regex.Pattern

/**
 * selectedIndex is a plain field, not Compose state, so writing it never triggers recomposition;
 * the same instance must be reused across compositions for the value to reach the dialog callback.
 */
class SearchScreen {

    // Index of the entry whose menu was opened last
    private var selectedIndex = 0

    @Composable
    fun Open(activity: MainActivity?, vm: SearchViewModel, paddingValues: PaddingValues) {
        // A null activity renders nothing, because the effects need it for the top bar, the drawer
        // and navigation messages.
        activity ?: return
        // vm is passed as SearchCallbacks here, so SearchViewModel must implement that interface
        // for this call to compile.
        Render(vm, paddingValues)
        SearchEffects(activity, vm)
    }

    /**
     * The empty-state placeholder and the column are both children of the Box, and the Column is
     * declared later, so it draws on top of the placeholder; the spinner is declared last and
     * draws above everything.
     */
    @Composable
    fun Render(actions: SearchCallbacks, paddingValues: PaddingValues) {
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            val list = actions.results
            if (list.isEmpty()) {
                Column(
                    modifier = Modifier.align(Alignment.Center).wrapContentSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        painterResource(R.drawable.search_empty),
                        contentDescription = null,
                        modifier = Modifier.alpha(0.2f)
                    )
                    Text(
                        stringResource(R.string.search_hint),
                        modifier = Modifier.wrapContentSize(),
                        color = MaterialTheme.colors.resolveHintText()
                    )
                }
            }
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // valid is recomputed only inside onValueChange, so it starts false and the
                    // search image stays disabled until the first edit that matches.
                    var valid by remember { mutableStateOf(false) }
                    var query by remember { mutableStateOf("") }
                    OutlinedTextField(
                        value = query,
                        onValueChange = {
                            query = it
                            valid = Pattern.compile("^[a-zA-Z]+[a-zA-Z0-9_\\s\\.]*$").matcher(it).matches()
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text(text = "") }
                    )
                    Image(
                        painterResource(if (valid) R.drawable.ic_search_on else R.drawable.ic_search_off),
                        contentDescription = null,
                        modifier = Modifier.padding(start = 10.dp).clickable(enabled = valid) {
                            // The search receives the query text as it stands at click time, and
                            // it runs only while that text is valid.
                            actions.search(query)
                        }
                    )
                }
                LazyColumn {
                    // Each entry is its own item, so each set of lambdas captures that entry's own
                    // index i and list[i] for the actions below.
                    for (i in 0 until list.size) {
                        item {
                            // Passing !actions.busy disables both the entry click and its menu
                            // while a search is running.
                            UriEntry(
                                list[i],
                                i,
                                !actions.busy,
                                { action ->
                                    when (action) {
                                        1 -> actions.onAddToQueue(i)
                                        2 -> actions.onAddToFavorites(i)
                                        // Action 3 opens the playlist dialog instead of acting
                                        // directly; the entry it applies to is taken from
                                        // selectedIndex when the dialog is confirmed.
                                        3 -> actions.playlistDialogShown = true
                                        // The share event carries the uriString of the entry
                                        // captured at composition, not the one at selectedIndex.
                                        4 -> actions.uiEvent = SnackbarEvent.Share(list[i].uriString)
                                    }
                                },
                                { actions.onItemClick(it) }
                            )
                        }
                    }
                    // The trailing 72dp spacer adds scroll room after the last card.
                    item { Spacer(modifier = Modifier.height(72.dp)) }
                }
            }
            if (actions.busy) CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).size(72.dp)
            )
        }
    }

    /**
     * The navigation icon runs openDrawer; the bar has an empty title and no action buttons.
     */
    @Composable
    fun SearchBar(openDrawer: () -> Unit) {
        TopAppBar(
            backgroundColor = MaterialTheme.colors.resolveAccent(),
            title = { Text(text = "") },
            navigationIcon = {
                IconButton(onClick = openDrawer) { Icon(Icons.Filled.Search, contentDescription = null) }
            },
            actions = {}
        )
    }

    @Composable
    private fun SearchEffects(activity: MainActivity, vm: SearchViewModel) {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        // Back is always intercepted; it only navigates to the root route when the view model
        // reports it is not busy, otherwise the press is swallowed.
        BackHandler(true) {
            if (!vm.cancelIfBusy()) activity.showMessage("root_route")
        }
        // The constant key means this block runs once when the screen enters composition and
        // disposes only when it leaves, so the top bar, empty FAB and screen-view log are set once
        // per visit.
        DisposableEffect(true) {
            activity.model.setTopBar {
                SearchBar {
                    // Opening the drawer is a suspending call, so it is launched on the activity's
                    // scope rather than run inline in the click handler.
                    activity.scope.launch { activity.drawer.drawerState.open() }
                }
            }
            activity.model.setFab {}
            logScreenView(context, "search_route")
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        // Because a lifecycle replays events to a newly added observer up to its
                        // current state, this also fires right away if the owner is already
                        // resumed, and then again on every later resume.
                        vm.attachMediaController(activity.model.mediaController)
                    }
                    else -> {}
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer on dispose keeps it from outliving the screen while it still
            // holds vm and activity.
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
        val mediaController = activity.model.mediaController
        // Keyed on the controller instance, so storeMediaController runs again only when
        // activity.model.mediaController yields a different object.
        LaunchedEffect(mediaController) { vm.storeMediaController(mediaController) }
        // The dialog stays composed while the flag is true; dismissing it clears the flag, and
        // confirming passes the chosen value together with selectedIndex.
        if (vm.playlistDialogShown) {
            AddToPlaylistDialog(
                LocalContext.current,
                { vm.playlistDialogShown = false },
                {
                    vm.onAddToPlaylist(it, selectedIndex)
                }
            )
        }
        val pending = vm.uiEvent
        // Rebinds whenever vm.uiEvent changes to a different value.
        LaunchedEffect(pending) { activity.model.showSnackbar(pending) }
    }

    /**
     * Draws one result as a card: the icon-and-name area calls onClick(i), and the overflow icon
     * opens a four-item menu whose picks are reported as numbers 1 to 4 through onOption.
     */
    @Composable
    private fun UriEntry(
        entry: UriItem,
        i: Int,
        enabled: Boolean,
        onOption: (Int) -> Unit,
        onClick: (Int) -> Unit
    ) {
        // Each entry remembers its own expanded flag, so only the menu that was tapped opens.
        var expanded by remember { mutableStateOf(false) }
        Card(modifier = Modifier.fillMaxWidth().padding(5.dp)) {
            Row(modifier = Modifier.fillMaxWidth().padding(5.dp)) {
                // weight(1f) gives this row all the width left after the 48dp menu icon.
                Row(
                    modifier = Modifier.weight(1f).height(48.dp).clickable(enabled = enabled) { onClick(i) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painterResource(R.drawable.ic_uri),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp)
                    )
                    // Long names are cut to one ellipsized line so every card keeps the 48dp row
                    // height.
                    Text(
                        text = entry.name,
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Box(modifier = Modifier.wrapContentSize()) {
                    Icon(
                        painterResource(R.drawable.ic_more_vert),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp).clickable(enabled = enabled) {
                            // Recorded before the menu opens because the playlist dialog's confirm
                            // callback receives no index of its own; it passes selectedIndex to
                            // onAddToPlaylist, so the value stays whatever entry last opened
                            // its menu.
                            selectedIndex = i
                            expanded = true
                        },
                        tint = MaterialTheme.colors.resolveTint()
                    )
                    // Tapping outside the menu closes it without reporting any option.
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        // The numbers passed here must match the branches of the when block in
                        // Render; each item reports first and then closes the menu.
                        DropMenuItem(true, R.string.item_action) { onOption(1); expanded = false }
                        DropMenuItem(true, R.string.item_cancel) { onOption(2); expanded = false }
                        DropMenuItem(true, R.string.item_remove) { onOption(3); expanded = false }
                        DropMenuItem(true, R.string.item_open) { onOption(4); expanded = false }
                    }
                }
            }
        }
    }

}
