/*
 * Shows a list of wallpaper images for the theme screen and lets the user pick one or go back to
 * the default. ThemeScreen draws ThemeList from the view model's state and installs ThemeEffects.
 * ThemeEffects puts TopBar into the host's top-bar slot, empties the FAB slot and ties loading to
 * the lifecycle: resume loads wallpapers and pause cancels the job. Picking an entry calls
 * saveWallpaper with its index and routes to "root_route" only when that call returns true. The
 * menu's Default item removes "wallpaper_key" from preferences and routes the same way.
 */
package app.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.DropdownMenuItem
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
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.mellaren.musicplayer.R
import app.audio.RowEntry
import app.audio.getPreferences
import app.audio.logScreenView
import app.drive.MainScreenHost
import app.ui.components.BackHandler
import app.ui.components.resolveAccent as resolveAppBarBackground
import app.ui.components.resolveSubtleText
import coil.compose.AsyncImagePainter
import coil.compose.rememberImagePainter
import kotlinx.coroutines.launch

internal object ThemeScreen {

    @Composable
    fun ThemeScreen(
        host: MainScreenHost?,
        vm: ThemeViewModel,
        paddingValues: PaddingValues,
    ) {
        // With no host there is nowhere to route or to install the top bar, so nothing is drawn at
        // all.
        if (host == null) return
        // Routes are handed to host.showMessage, and every route sent from this screen is
        // "root_route".
        val navigate: (String) -> Unit = { host.showMessage(it) }
        // vm is passed where a ThemeState is expected, so the view model itself supplies
        // wallpapers, isLoading and saveWallpaper.
        ThemeList(vm, paddingValues, navigate)

        ThemeEffects(host, vm)
    }

    @Composable
    fun ThemeList(
        state: ThemeState,
        paddingValues: PaddingValues,
        navigate: (String) -> Unit,
    ) {
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)) {

            val list = state.wallpapers

            // The placeholder is centred over the LazyColumn below, which is still composed and
            // then holds only the trailing spacer.
            if (list.isEmpty()) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .wrapContentSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_56_empty),
                        contentDescription = "",
                        modifier = Modifier.alpha(0.2f),
                    )
                    Text(
                        text = stringResource(id = R.string.nothing_here),
                        modifier = Modifier.wrapContentSize(),
                        color = MaterialTheme.colors.resolveSubtleText(),
                    )
                }
            }

            LazyColumn {
                // For an empty list, 0..-1 is an empty range, so no entries are emitted; with
                // three wallpapers, indices 0, 1 and 2 each become one item.
                for (index in 0..list.size - 1) {
                    item {
                        // Entries ignore taps while a load is running, and saveWallpaper decides
                        // whether the pick took effect; only a true result leaves the screen.
                        UriEntry(list[index], index, !state.isLoading) { position ->
                            if (state.saveWallpaper(position))
                                navigate("root_route")
                        }
                    }
                }
                item {
                    // Leaves 56dp of empty space after the last card so it can scroll up past the
                    // bottom edge of the box.
                    Spacer(modifier = Modifier.height(56.dp))
                }
            }

            // Drawn after the list inside the same Box, so the spinner sits on top of the cards.
            if (state.isLoading) {
                CircularProgressIndicator(modifier = Modifier
                    .align(Alignment.Center)
                    .size(72.dp))
            }
        }
    }

    @Composable
    fun TopBar(
        openDrawer: () -> Unit,
        navigate: (String) -> Unit,
    ) {
        // Menu open state survives recomposition but belongs to this top bar only.
        var menuExpanded by remember { mutableStateOf(false) }
        val ctx = LocalContext.current

        TopAppBar(
            title = { Text(text = "Theme") },
            navigationIcon = {
                IconButton(onClick = openDrawer) {
                    Icon(imageVector = Icons.Filled.Menu, contentDescription = "")
                }
            },
            actions = {
                IconButton(onClick = { menuExpanded = !menuExpanded }) {
                    Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "")
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                ) {
                    DropdownMenuItem(
                        onClick = {
                            menuExpanded = false
                            ctx.getPreferences().edit().remove("wallpaper_key").apply()
                            navigate("root_route")
                        },
                    ) { Text(text = "Default") }
                }
            },
            backgroundColor = MaterialTheme.colors.resolveAppBarBackground(),
        )
    }

    @Composable
    private fun ThemeEffects(host: MainScreenHost, vm: ThemeViewModel) {
        val ctx = LocalContext.current
        val owner = LocalLifecycleOwner.current

        // Enabled for as long as this screen is composed: a back press first cancels a running
        // load, and only when cancelIfLoading returns false does it route to root_route.
        BackHandler(true) {
            if (!vm.cancelIfLoading())
                host.showMessage("root_route")
        }
        // Keyed on a constant, so the body runs once when the screen enters composition, and
        // onDispose runs when it leaves.
        DisposableEffect(true) {
            host.model.setTopBar {
                TopBar(
                    openDrawer = { host.scope.launch { host.drawer.drawerState.open() } },
                    navigate = { host.showMessage(it) },
                )
            }
            // Sets the FAB slot to an empty composable while this screen is shown.
            host.model.setFab {}
            logScreenView(ctx, "theme_route")
            // Adding the observer replays lifecycle events up to the owner's current state, so on
            // an already resumed screen ON_RESUME arrives at once and starts loading; each later
            // pause cancels the job and each resume loads again.
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> vm.loadWallpapers()
                    Lifecycle.Event.ON_PAUSE -> vm.cancelJob()
                    else -> {}
                }
            }
            owner.lifecycle.addObserver(observer)
            // Removing the observer on dispose stops a lifecycle that outlives this screen from
            // calling loadWallpapers or cancelJob for it.
            onDispose { owner.lifecycle.removeObserver(observer) }
        }
    }

    @Composable
    private fun UriEntry(
        row: RowEntry,
        pos: Int,
        enabled: Boolean,
        onSelect: (position: Int) -> Unit,
    ) {
        Card(modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)) {
            Box(modifier = Modifier.fillMaxWidth()) {
                // Remembered without a key, so the URI is read from row only once, when this entry
                // first composes.
                val uri by remember { mutableStateOf(row.uriString) }
                // A null URI is replaced by the broken-image drawable as the request data, and
                // error() shows the same drawable when loading fails.
                val painter = rememberImagePainter(
                    data = uri ?: R.drawable.ic_24_broken_image,
                    builder = {
                        error(R.drawable.ic_24_broken_image)
                    },
                )
                var failed by remember { mutableStateOf(false) }
                // failed follows the painter's error state through an effect, so the swap to the
                // fallback resource happens after the frame that first sees Error, and it flips
                // back if a later state is not Error.
                val isError = painter.state is AsyncImagePainter.State.Error
                LaunchedEffect(isError) {
                    failed = isError
                }
                // Once loading has failed, show the broken-image icon instead of the request painter
                Image(
                    painter = if (failed) painterResource(id = R.drawable.ic_24_broken_image) else painter,
                    contentDescription = "",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(200.dp)
                        .clickable(enabled = enabled) {
                            // Passes this item's index, which saveWallpaper resolves against the
                            // current list.
                            onSelect(pos)
                        },
                )
            }
        }
    }
}
