/*
 * Shows a full-width dialog that lists playlist names, lets the user pick one, and lets them
 * append a new name to that same list. AddToPlaylistDialog fills a snapshot state list from
 * getPlaylistNames and passes it to PlaylistDialogContent. PlaylistDialogContent recomposes
 * whenever that list changes. Tapping a row reports the name to onSelectPlayList and then
 * dismisses the dialog. The add button only appends the typed name to the shared list, so a new
 * name reaches the caller only when the user then taps its row.
 */
package app.addtoplaylist

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.mellaren.musicplayer.R
import app.audio.getPlayLists as getPlaylistNames
import app.ui.components.resolveSubtleText
import app.ui.components.resolveTint
import app.ui.components.resolveHintText
import app.ui.components.getReadableTextSize
import app.ui.components.getSmallTextSize

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AddToPlaylistDialog(
    context: Context,
    onDismissDlg: () -> Unit,
    onSelectPlayList: (String) -> Unit
) {
    Dialog(
        onDismissRequest = onDismissDlg,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Remembered inside the dialog, so the list survives recompositions but is rebuilt and
        // reloaded each time the dialog enters composition again.
        val list = remember { mutableStateListOf<String>() }
        // The constant key makes the load run once per entry into composition, not on every
        // recomposition; each add updates the list and triggers a recomposition.
        LaunchedEffect(true) {
            for (name in getPlaylistNames(context)) {
                list.add(name)
            }
        }
        // The selection callback runs before dismissal, so the caller receives the name while the
        // dialog is still shown.
        PlaylistDialogContent(list) {
            onSelectPlayList(it)
            onDismissDlg()
        }
    }
}

@Composable
private fun PlaylistDialogContent(
    list: SnapshotStateList<String>,
    onSelect: (String) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colors.resolveTint()
    ) {
        // Text and validity are kept in separate state; validity changes only in onValueChange and
        // the add button's onClick.
        val newName = remember { mutableStateOf("") }
        val nameValid = remember { mutableStateOf(false) }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(20.dp)
        ) {
            // Box stacks its children, so this message is drawn centered over the Column rather
            // than replacing it, and it disappears once any name is in the list.
            if (list.isEmpty()) {
                Text(
                    text = stringResource(id = R.string.no_playlists),
                    modifier = Modifier
                        .wrapContentSize()
                        .align(Alignment.Center),
                    color = MaterialTheme.colors.resolveSubtleText(),
                    fontSize = getReadableTextSize()
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(id = R.string.add_to_playlist),
                    style = MaterialTheme.typography.h6
                )
                Text(
                    text = stringResource(id = R.string.existing_playlists),
                    modifier = Modifier.padding(top = 10.dp),
                    color = MaterialTheme.colors.resolveSubtleText(),
                    fontSize = getReadableTextSize()
                )
                // Capping the height at 200dp keeps long lists scrolling inside the dialog instead
                // of pushing the text field off screen.
                LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                    // With an empty list the range is 0..-1, which yields no items; each item
                    // reads list[index] when it is composed.
                    for (index in 0..list.size - 1) {
                        item {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onSelect(list[index]) },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = list[index],
                                    modifier = Modifier
                                        .padding(5.dp)
                                        .weight(1f),
                                    fontSize = getReadableTextSize()
                                )
                                Icon(
                                    imageVector = Icons.Default.ArrowForward,
                                    contentDescription = "",
                                    modifier = Modifier.padding(start = 10.dp)
                                )
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Examples of the check below: "Rock90" passes; "My List" fails because of the
                    // space; "Rock90" fails once it is in the list. The check is case-sensitive,
                    // so "rock90" still passes next to "Rock90".
                    TextField(
                        value = newName.value,
                        onValueChange = {
                            newName.value = it
                            // Only alphanumeric names that are not already in the list can be added
                            nameValid.value = Regex("^[a-zA-Z0-9]+$").matches(it) && !list.contains(it)
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text(text = "Playlist") }
                    )
                    // The click leaves the typed text in place and disables the button. The next
                    // edit re-runs the check, and that check fails for this exact name because it
                    // is now in the list.
                    IconButton(
                        onClick = {
                            list.add(newName.value)
                            nameValid.value = false
                        },
                        enabled = nameValid.value
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = ""
                        )
                    }
                }
                // The hint sits under the input row, so it stays visible below the list whatever
                // the list's length.
                Text(
                    text = stringResource(id = R.string.enter_new_playlist),
                    color = MaterialTheme.colors.resolveHintText(),
                    fontSize = getSmallTextSize()
                )
            }
        }
    }
}
