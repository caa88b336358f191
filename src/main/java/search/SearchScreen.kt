/*
 * Builds a Compose search screen with four parts: a query field gated by a letter-first pattern, a
 * list of result cards that each have a four-entry options menu, an empty-state placeholder and a
 * busy spinner. content draws the list through the SearchCallbacks interface and then installs
 * SearchEffects. SearchEffects wires the host's top bar, back handling, lifecycle-driven media
 * controller attach and release, the add-to-playlist dialog and snackbar forwarding. Menu choices
 * reach the view model as numeric codes 1 to 4. Choosing a playlist only raises
 * playlistDialogShown; the dialog later reads the row index stored in selectedIndex when that
 * row's option icon was tapped.
 */
package search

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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import app.audio.RowEntry
import app.audio.logScreenView
import app.drive.MainScreenHost
import app.drive.SnackbarEvent
import app.ui.components.BackHandler
import app.ui.components.DropdownMenuLabel
import app.ui.components.resolveTint
import app.ui.components.resolveSubtleText
import app.ui.components.resolveAccent
import com.mellaren.musicplayer.R
import kotlinx.coroutines.launch
import java.util.regex.Pattern

/**
 * SearchScreen holds one piece of state between its composables: the selectedIndex field, written
 * by resultItem and read by the playlist dialog in SearchEffects. It is a plain field, not Compose
 * state, so changing it triggers no recomposition.
 */
class SearchScreen {

    // index of the row whose options menu was opened last
    private var selectedIndex = 0

    /**
     * Entry point. With a null host nothing is drawn and no effects are installed. vm is passed to
     * resultsList as SearchCallbacks, so the list sees only that callback surface, while
     * SearchEffects uses the full view model.
     */
    @Composable
    fun content(
        host: MainScreenHost?,
        vm: SearchViewModel,
        paddingValues: PaddingValues
    ) {
        if (host == null) return
        resultsList(vm, paddingValues)
        SearchEffects(host, vm)
    }

    @Composable
    fun resultsList(actions: SearchCallbacks, paddingValues: PaddingValues) {
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            val results = actions.results
            // The placeholder and the search column are siblings in the Box, so with no results
            // the placeholder sits centred behind the query row, which is still drawn.
            if (results.isEmpty()) {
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
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both values are remembered in this composable, not held by the view model.
                    // queryValid starts false, so the search image stays disabled until the first
                    // edit that matches the pattern.
                    val queryValid = remember { mutableStateOf(false) }
                    val query = remember { mutableStateOf("") }
                    // The pattern needs one or more ASCII letters first, followed by letters,
                    // digits, underscore, whitespace or dots. For example, "abc 2" and "a.b_c"
                    // pass, while "2abc", " abc" and the empty string fail.
                    TextField(
                        value = query.value,
                        onValueChange = {
                            query.value = it
                            // searching is allowed only for text starting with a letter
                            queryValid.value =
                                Pattern.compile("^[a-zA-Z]+[a-zA-Z0-9_\\s\\.]*$").matcher(it).matches()
                        },
                        modifier = Modifier.weight(1f),
                        label = {}
                    )
                    // The drawable switches with validity, and the click is disabled while the
                    // query is invalid. So search is called with the current text only when that
                    // text matched on its last change.
                    Image(
                        painter = painterResource(
                            if (queryValid.value) R.drawable.ic_40_search
                            else R.drawable.ic_40_search_disabled
                        ),
                        contentDescription = "",
                        modifier = Modifier.padding(start = 10.dp)
                            .clickable(enabled = queryValid.value) { actions.search(query.value) }
                    )
                }
                // There is one item per result index. The index i, not the entry, is what
                // onAddToQueue, onAddToFavorites and onItemClick receive.
                LazyColumn {
                    for (i in results.indices) {
                        item {
                            resultItem(
                                item = results[i],
                                index = i,
                                enabled = !actions.busy,
                                onMenuAction = { option ->
                                    when (option) {
                                        // Codes match the order of the dropdown labels in
                                        // resultItem: 1 queue, 2 favorites, 3 playlist, 4 share.
                                        // Any other code is ignored.
                                        1 -> actions.onAddToQueue(i)
                                        2 -> actions.onAddToFavorites(i)
                                        // The playlist choice only opens the dialog. The row comes
                                        // from selectedIndex, which the option icon set before the
                                        // menu opened.
                                        3 -> actions.playlistDialogShown = true
                                        // Sharing hands the row's uriString to the host as a
                                        // snackbar event, which SearchEffects forwards.
                                        4 -> actions.uiEvent = SnackbarEvent.Share(results[i].uriString)
                                    }
                                },
                                onItemClick = { actions.onItemClick(it) }
                            )
                        }
                    }
                    item {}
                }
            }
            // The spinner is drawn last in the Box, so it overlays the list. Rows are also
            // disabled through enabled = !busy while it shows.
            if (actions.busy) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(72.dp))
            }
        }
    }

    /**
     * Accent-coloured bar with no title or actions; its only control is the menu button, which
     * runs openDrawer. SearchEffects installs it into the host rather than content drawing it.
     */
    @Composable
    fun topBar(openDrawer: () -> Unit) {
        TopAppBar(
            title = {},
            navigationIcon = {
                IconButton(onClick = openDrawer) {
                    Icon(
                        Icons.Default.Menu,
                        contentDescription = null
                    )
                }
            },
            actions = {},
            backgroundColor = MaterialTheme.colors.resolveAccent()
        )
    }

    /**
     * Holds the side effects tied to this screen's time in composition. The only thing it draws is
     * the playlist dialog.
     */
    @Composable
    private fun SearchEffects(
        host: MainScreenHost,
        vm: SearchViewModel
    ) {

        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current

        // Back first tries to cancel a running operation. Only when cancelIfBusy reports that
        // nothing was cancelled does it send the host the root route string.
        BackHandler(true) {
            if (!vm.cancelIfBusy()) host.showMessage("root_route")
        }

        // Keyed on a constant, so this runs once each time the screen enters composition, and its
        // onDispose runs when the screen leaves. It replaces the host's top bar, sets an empty
        // FAB, logs the view and registers a lifecycle observer.
        DisposableEffect(true) {
            host.model.setTopBar {
                topBar {
                    host.scope.launch { host.drawer.drawerState.open() }
                }
            }
            host.model.setFab {}

            logScreenView(context, "search_route")
            // The controller is attached on every resume and the view model is released on every
            // pause. Backgrounding the app therefore drops the controller even while the screen
            // stays composed.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    vm.attachMediaController(host.model.mediaController)
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    vm.release()
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer on dispose stops a screen that has been left from attaching or
            // releasing the view model on later lifecycle events.
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }

        val mediaController = host.model.mediaController
        // Restarts whenever the host's mediaController instance changes, so the view model stores
        // the current one separately from the resume-time attach.
        LaunchedEffect(mediaController) {
            vm.storeMediaController(mediaController)
        }

        // The dialog's dismiss callback clears the flag. A chosen playlist is passed together with
        // selectedIndex, the row whose menu was opened last.
        if (vm.playlistDialogShown) {
            AddToPlaylistDialog(
                LocalContext.current,
                { vm.playlistDialogShown = false },
                { vm.onAddToPlaylist(it, selectedIndex) }
            )
        }

        val uiEvent = vm.uiEvent
        // Keyed on the event value, so each new event is forwarded when it changes. A Dismissed
        // event is also passed to showSnackbar but is not reset again.
        LaunchedEffect(uiEvent) {
            host.model.showSnackbar(uiEvent)
            // The view model outlives this screen, so a forwarded event is cleared rather than
            // sent again when the screen comes back.
            if (uiEvent !is SnackbarEvent.Dismissed) vm.uiEvent = SnackbarEvent.Dismissed()
        }
    }

    /**
     * Draws one result card: a clickable name row that reports its index, and an option icon that
     * opens a dropdown whose labels report codes 1 to 4. When enabled is false, both clicks are
     * off.
     */
    @Composable
    private fun resultItem(
        item: RowEntry,
        index: Int,
        enabled: Boolean,
        onMenuAction: (Int) -> Unit,
        onItemClick: (Int) -> Unit
    ) {

        // Menu open state is kept per card, so opening one row's menu does not affect the others.
        val menuExpanded = remember { mutableStateOf(false) }

        Card(modifier = Modifier.fillMaxWidth().padding(5.dp)) {
            Row(modifier = Modifier.fillMaxWidth().padding(5.dp)) {
                Row(
                    modifier = Modifier.weight(1f).height(48.dp)
                        .clickable(enabled = enabled) { onItemClick(index) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_40_music_icon),
                        contentDescription = "",
                        modifier = Modifier.size(48.dp)
                    )
                    // Long names are cut to one line with an ellipsis, so the row keeps its 48 dp
                    // height.
                    Text(
                        text = item.name,
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Box(modifier = Modifier.wrapContentSize()) {
                    Icon(
                        painter = painterResource(R.drawable.ic_24_option),
                        contentDescription = "",
                        modifier = Modifier.size(48.dp).clickable(enabled = enabled) {
                            // Recorded before the menu opens, so selectedIndex already names this
                            // row when option 3 later opens the playlist dialog.
                            selectedIndex = index
                            menuExpanded.value = true
                        },
                        tint = MaterialTheme.colors.resolveTint()
                    )

                    DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {

                        // Each label reports its code and then collapses the menu. The order here
                        // fixes the meaning of codes 1 to 4 as used in resultsList.
                        DropdownMenuLabel(true, R.string.add_to_play_queue) {
                            onMenuAction(1)
                            menuExpanded.value = false
                        }

                        DropdownMenuLabel(true, R.string.add_to_favorites) {
                            onMenuAction(2)
                            menuExpanded.value = false
                        }

                        DropdownMenuLabel(true, R.string.add_to_playlist) {
                            onMenuAction(3)
                            menuExpanded.value = false
                        }

                        DropdownMenuLabel(true, R.string.share) {
                            onMenuAction(4)
                            menuExpanded.value = false
                        }
                    }
                }
            }
        }
    }
}
