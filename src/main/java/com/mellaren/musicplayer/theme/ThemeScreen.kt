/*
 * Shows a list of wallpaper images from a view model and lets the user pick one, with its own top
 * bar and back handling. Open passes the view model to Render as the list state, and then to
 * ThemeEffects, so both use the same wallpapers and isLoading values. A tap calls saveWallpaper
 * and, only if that returns true, sends "root_route" through the activity's showMessage.
 * ThemeEffects puts ThemeBar in the activity's top bar slot and reloads wallpapers on each resume
 * until the screen leaves composition.
 */
package com.mellaren.musicplayer.theme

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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mellaren.musicplayer.activities.MainActivity
import com.mellaren.musicplayer.R
import app.audio.RowEntry as UriItem
import app.theme.ThemeState as ThemeListState
import app.theme.ThemeViewModel
import com.mellaren.musicplayer.PrefsUtils.prefs as preferences
import app.audio.logScreenView
import kotlinx.coroutines.launch
import app.ui.components.BackHandler as BackPressHandler
import app.ui.components.resolveAccent
import app.ui.components.resolveHintText

/**
 * Holds no fields; all screen state lives in the view model, the activity model and remembered
 * compose state.
 */
class ThemeScreen {

    /**
     * Entry point for the screen; every navigation request from the list goes out as a route
     * string through activity.showMessage.
     */
    @Composable
    fun Open(activity: MainActivity?, vm: ThemeViewModel, paddingValues: PaddingValues) {

        // With no activity, nothing is drawn and no top bar, back handler or lifecycle observer is
        // installed.
        if (activity == null) return

        val navigate: (String) -> Unit = {
            activity.showMessage(it)
        }
        // The view model is passed where a ThemeListState is expected, so the list, the loading
        // flag and saveWallpaper all come from the same object that ThemeEffects reloads.
        Render(vm, paddingValues, navigate)
        ThemeEffects(activity, vm)
    }

    /**
     * Lists the stored image uris, shows a hint when there are none and a progress indicator while loading.
     */
    @Composable
    fun Render(state: ThemeListState, paddingValues: PaddingValues, navigate: (String) -> Unit) {

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // Read on every recomposition, so a reload from loadWallpapers redraws the list.
            val items = state.wallpapers

            // The empty hint is drawn in the same Box as the LazyColumn, which is still composed
            // and then holds only the trailing spacer.
            if (items.isEmpty()) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .wrapContentSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_empty),
                        contentDescription = null,
                        modifier = Modifier.alpha(0.2f)
                    )
                    Text(
                        text = stringResource(R.string.no_items),
                        modifier = Modifier.wrapContentSize(),
                        color = MaterialTheme.colors.resolveHintText()
                    )
                }
            }
            LazyColumn {
                // The position is passed along so a tap can name its entry; tapping the third card
                // calls saveWallpaper(2).
                for (index in 0 until items.size) {
                    item {
                        UriEntry(
                            uri = items[index],
                            index = index,
                            enabled = !state.isLoading,
                            onSelect = { if (state.saveWallpaper(it)) navigate("root_route") }
                        )
                    }
                }
                item { Spacer(modifier = Modifier.height(72.dp)) }
            }
            // Declared after the list inside the Box, so the indicator draws on top of the cards.
            if (state.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(72.dp)
                )
            }
        }
    }

    @Composable
    fun ThemeBar(openDrawer: () -> Unit, navigate: (String) -> Unit) {

        // Remembered, so the menu's open state survives recomposition but resets when the bar
        // leaves composition.
        var showPopup by remember { mutableStateOf(false) }
        val ctx = LocalContext.current

        TopAppBar(
            title = { Text(text = "") },
            actions = {
                IconButton(onClick = { showPopup = !showPopup }) {
                    Icon(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = null
                    )
                }
                DropdownMenu(expanded = showPopup, onDismissRequest = { showPopup = false }) {
                    // Closes the menu first, then removes the stored "wallpaper_key" entry and
                    // goes to the root route; apply() updates the in-memory preferences at once
                    // and writes to disk in the background.
                    DropdownMenuItem(onClick = {
                        showPopup = false

                        preferences(ctx).edit().remove("wallpaper_key").apply()
                        navigate("root_route")
                    }) {
                        Text(text = "")
                    }
                }
            },
            navigationIcon = {
                IconButton(onClick = openDrawer) {
                    Icon(
                        imageVector = Icons.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
            },
            backgroundColor = MaterialTheme.colors.resolveAccent()
        )
    }

    /**
     * Installs this screen's bars and back handling, logs the screen view and
     * notifies the view model whenever the lifecycle resumes.
     */
    @Composable
    private fun ThemeEffects(activity: MainActivity, viewModel: ThemeViewModel) {
        val ctx = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current

        BackPressHandler(true) {
            // Back leads to the root route only while the view model is not loading; otherwise the
            // press is consumed without navigating.
            if (!viewModel.isLoading) activity.showMessage("root_route")
        }
        // The constant key makes this block run once each time the screen enters composition, not
        // on recomposition; onDispose undoes the observer registration.
        DisposableEffect(true) {
            // drawerState.open() runs in a coroutine on the activity's scope, because the click
            // handler itself cannot suspend.
            activity.model.setTopBar {
                ThemeBar(
                    openDrawer = { activity.scope.launch { activity.drawer.drawerState.open() } },
                    navigate = { activity.showMessage(it) }
                )
            }
            // Empty content replaces whatever floating button and bottom bar the previous screen
            // set.
            activity.model.setFab {}
            activity.model.setBottomBar {}
            // Logs this screen as shown each time the screen enters composition.
            logScreenView(ctx, "theme_route")
            // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME at
            // once, so wallpapers load on entry and again after each return to the foreground.
            val eventHandler = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) viewModel.loadWallpapers() }
            lifecycleOwner.lifecycle.addObserver(eventHandler)

            // Without removal, the observer would keep calling loadWallpapers after the user
            // leaves this screen.
            onDispose { lifecycleOwner.lifecycle.removeObserver(eventHandler) }
        }
    }

    @Composable
    private fun UriEntry(uri: UriItem, index: Int, enabled: Boolean, onSelect: (Int) -> Unit) {

        Card(modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)) {

            Box(modifier = Modifier.fillMaxWidth()) {
                // Keyed on uriString, so a card reused for a different entry picks up the new uri
                // rather than keeping the old one.
                val imageUri by remember(uri.uriString) { mutableStateOf(uri.uriString) }

                // The same placeholder is shown while loading, on failure and for null data; the
                // image itself is the tap target and reports its index through onSelect.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(imageUri)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    placeholder = painterResource(R.drawable.ic_placeholder),
                    error = painterResource(R.drawable.ic_placeholder),
                    fallback = painterResource(R.drawable.ic_placeholder),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(200.dp)
                        .clickable(enabled = enabled, onClick = { onSelect(index) })
                )
            }
        }
    }

}
