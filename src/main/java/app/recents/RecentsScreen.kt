package app.recents

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.audio.RowEntry
import app.audio.logScreenView
import app.drive.MainScreenHost
import app.drive.SnackbarEvent
import app.addtoplaylist.RemoveDialog
import app.ui.components.BackHandler as BackPressHandler
import app.ui.components.DropdownMenuLabel
import app.ui.components.getReadableTextSize as defaultFontSize
import app.ui.components.resolveSubtleText
import app.ui.components.resolveTint
import app.ui.components.resolveAccent
import com.mellaren.musicplayer.R
import kotlinx.coroutines.launch

class RecentsScreen {
    /**
     * Index of the entry whose options icon was clicked last; recentsItem sets it and the remove
     * dialog's onRemove reads it. It is a plain field, not Compose state, so writing it causes no
     * recomposition, and it keeps its value for as long as this RecentsScreen instance lives.
     */
    private var selectedIndex = 0

    @Composable
    private fun recentsEffects(
        host: MainScreenHost,
        vm: RecentsViewModel
    ) {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        val uiState = vm.uiState

        // The handler is always enabled while this screen is composed. A back press first asks the
        // view model to cancel loading, and only when cancelLoading returns false does it go on to
        // host.showMessage with the route string.
        BackPressHandler(true) {
            if (!vm.cancelLoading()) {
                host.showMessage("root_route")
            }
        }

        // A constant key makes this effect run once when the screen enters composition, with
        // onDispose running once when it leaves.
        DisposableEffect(true) {
            // The drawer's open() is a suspend call, so the top bar's menu button launches it in
            // the host's scope rather than calling it from the click handler.
            host.model.setTopBar {
                topBar(openDrawer = {
                    host.scope.launch {
                        host.drawer.drawerState.open()
                    }
                })
            }
            // Hands an empty composable as the fab content for this screen.
            host.model.setFab { }
            logScreenView(context, "rec_route")
            vm.entries.clear() // so the list is loaded again each time the screen opens
            // When added, a Lifecycle observer is brought up to the owner's current state. If the
            // screen opens while already resumed, ON_RESUME is delivered at once, so the
            // controller is attached without waiting for a later resume.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    vm.attachController(host.model.mediaController)
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    vm.detachController()
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer on dispose keeps a screen that has left composition from
            // attaching or detaching the controller on later lifecycle events; the controller is
            // detached here, as no pause comes for a screen left.
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                vm.detachController()
            }
        }

        // Read on every composition; keying the effect on it re-runs the assignment whenever the
        // host hands a different controller instance.
        val controller = host.model.mediaController
        LaunchedEffect(controller) {
            vm.mediaController = controller
        }

        // onRemove passes selectedIndex, so the entry removed is the one whose options icon opened
        // the menu that led here. Dismissing only hides the dialog through
        // showRemoveDialog(false).
        if (vm.isRemoveDialogShown) {
            RemoveDialog(
                onDismissDlg = { vm.showRemoveDialog(false) },
                onRemove = { vm.onRemoveEntry(selectedIndex) }
            )
        }

        // Pushes each new ui state up to the host model; keyed on the state so an unchanged value
        // does not resend it. The view model outlives this screen, so a handed-on state is cleared
        // rather than handed on again when the screen comes back.
        LaunchedEffect(uiState) {
            host.model.showSnackbar(uiState)
            // The check skips the write when the state is already Dismissed, so posting a
            // Dismissed state does not set another one.
            if (uiState !is SnackbarEvent.Dismissed) vm.uiState = SnackbarEvent.Dismissed()
        }
    }

    @Composable
    private fun recentsItem(
        entry: RowEntry,
        enabled: Boolean,
        index: Int,
        onAction: (Int) -> Unit,
        onItemClick: (Int) -> Unit
    ) {
        // This is remembered per list item, so each row keeps its own open or closed menu.
        var menuOpen by remember { mutableStateOf(false) }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(5.dp)
            ) {
                // A weight of 1f makes the icon and name take all width left over by the options
                // box, and the fixed 48dp height sets the click target. Clicks are off while
                // enabled is false.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clickable(enabled = enabled) { onItemClick(index) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(painterResource(R.drawable.ic_40_music_icon), "", Modifier.size(48.dp))
                    Text(
                        text = entry.name,
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                        fontSize = defaultFontSize(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Box(
                    modifier = Modifier.wrapContentSize()
                ) {
                    Icon(
                        painterResource(R.drawable.ic_24_option),
                        "",
                        Modifier
                            .size(48.dp)
                            .clickable(enabled = enabled) {
                                // The index is stored on the screen before the menu opens, because
                                // the remove dialog is shown later through the view model and only
                                // gets the index from this field.
                                selectedIndex = index
                                menuOpen = true
                            },
                        tint = MaterialTheme.colors.resolveTint()
                    )
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false }
                    ) {
                        // The label sends action code 5 up to recentsList and then closes the menu
                        // itself. The menu is shut whether or not the caller acts on the code.
                        DropdownMenuLabel(true, R.string.remove_entry) {
                            onAction(5)
                            menuOpen = false
                        }
                    }
                }
            }
        }
    }

    @Composable
    fun RecentsContent(
        host: MainScreenHost?,
        vm: RecentsViewModel,
        paddingValues: PaddingValues
    ) {
        // With no host, nothing is drawn, not even the list, and no effects or observers are set
        // up.
        if (host == null) return

        // The list is composed first, then the effects, which draw nothing themselves except the
        // remove dialog when it is shown.
        recentsList(vm, paddingValues)

        recentsEffects(host, vm)
    }

    @Composable
    fun topBar(openDrawer: () -> Unit) {
        // The only action is the navigation icon, which calls openDrawer; the actions slot is left
        // empty.
        TopAppBar(
            title = { Text(stringResource(R.string.recents)) },
            navigationIcon = {
                IconButton(onClick = openDrawer) {
                    Icon(painterResource(R.drawable.ic_24_menu), "")
                }
            },
            actions = {},
            backgroundColor = MaterialTheme.colors.resolveAccent()
        )
    }

    @Composable
    fun recentsList(
        controller: RecentsController,
        paddingValues: PaddingValues
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            val items = controller.entries
            // The empty placeholder is drawn in addition to the list, not instead of it. With no
            // entries, the LazyColumn below holds only the trailing spacer, so the centered icon
            // and text show through.
            if (items.isEmpty()) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .wrapContentSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(painterResource(R.drawable.ic_56_empty), "", Modifier.alpha(0.2f))
                    Text(
                        text = stringResource(R.string.nothing_here),
                        modifier = Modifier.wrapContentSize(),
                        color = MaterialTheme.colors.resolveSubtleText(),
                        fontSize = defaultFontSize()
                    )
                }
            }
            LazyColumn {
                // One lazy item is made per entry index. Each item reads items[index] when it
                // composes, so its row shows whatever entry sits at that index at that time.
                for (index in 0 until items.size) {
                    item {
                        // Because enabled is tied to isLoading, row clicks and the options icon
                        // stop responding while loading. onAction ignores every code other than 5.
                        recentsItem(
                            entry = items[index],
                            enabled = !controller.isLoading,
                            index = index,
                            onAction = {
                                // action 5 asks to remove the entry
                                if (it == 5) {
                                    controller.showRemoveDialog(true)
                                }
                            },
                            onItemClick = { controller.onItemClick(it) }
                        )
                    }
                }
                // The trailing 72dp spacer lets the last entry scroll up by 72dp above the list's
                // bottom edge.
                item {
                    Spacer(modifier = Modifier.height(72.dp))
                }
            }
            // The spinner is the Box's last child, so it is drawn on top of the list and the
            // placeholder, centered over them.
            if (controller.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(72.dp)
                )
            }
        }
    }

}
