package playlist

import androidx.compose.material.SnackbarDuration
import android.app.Application
import android.content.Context
import android.net.Uri
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.audio.RowEntry
import app.audio.RowEntryHolder
import app.audio.addSelectedToFavorites
import app.audio.addSelectedToPlaylist
import app.audio.addToQueue
import app.audio.getDatabase
import app.drive.SnackbarEvent
import com.mellaren.musicplayer.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Holds the Playlist screen's state and actions.
 */
class PlaylistViewModel(val app: Application) : AndroidViewModel(app), PlaylistActions {

    override val playlist = mutableStateListOf<RowEntry>()
    var mediaController: MediaControllerCompat? = null

    /** True while the contents of a single playlist are shown. */
    override var isPlaylistOpen: Boolean by mutableStateOf(false)
    override var uiState: SnackbarEvent by mutableStateOf(SnackbarEvent.Dismissed())

    @set:JvmName("setBusyState")
    private var busy by mutableStateOf(false)
    private var removeDialogShown by mutableStateOf(false)

    override fun showRemoveDialog(value: Boolean) { removeDialogShown = value }

    override fun isRemoveDialogShown() = removeDialogShown

    override fun setBusy(value: Boolean) { busy = value }

    fun attachMediaController(controller: MediaControllerCompat?) {
        mediaController = controller
        busy = false
        // Loads the playlist names only on first attach; a list already shown is kept across
        // reattach.
        if (playlist.isEmpty()) startListTask(null)
    }

    fun detachMediaController() {
        mediaController = null
        // Cancelling the scope's children stops every coroutine launched in viewModelScope, so
        // loads and queue or favorite actions all stop; the scope stays usable.
        viewModelScope.coroutineContext.cancelChildren()
    }

    /** Back support. Returns false when there is nothing to consume. */
    fun handleBack(): Boolean {
        // While a load is running, back cancels it instead of navigating.
        if (busy) {
            viewModelScope.coroutineContext.cancelChildren()
            return true
        }
        if (selectedPlaylistName() != null) {
            onItemClick(0)
            return true
        }
        return false
    }

    override fun onItemClick(position: Int) {
        if (busy) return
        // Out of range positions are ignored, which also covers an empty list.
        if (position < 0 || position > playlist.size - 1) return
        val type = playlist[position].itemType
        val name = playlist[position].name
        // Read now: the list may be reloaded before a queued entry is played.
        val uri = playlist[position].uriString
        when (type) {
            // playlist header row: back to the list of playlists
            0 -> startListTask(null)
            // playlist name: open its contents
            1 -> startListTask(name)
            // playable entry: queue + play
            3 -> viewModelScope.launch {
                // The list is copied so later changes to the state list during loading do not
                // affect what is queued.
                addToQueue(app, ArrayList(playlist), false, position)
                mediaController?.transportControls
                    ?.playFromMediaId(uri, null)
                uiState = SnackbarEvent.Collapsed()
            }
        }
    }

    override fun onAddToQueue(selectedOnly: Boolean, position: Int) {
        if (busy) return
        viewModelScope.launch {
            val size = addToQueue(app, ArrayList(playlist), selectedOnly, position)
            if (size <= 0) {
                uiState = SnackbarEvent.Timed(
                    app.getString(R.string.nothing_added),
                    SnackbarDuration.Short,
                )
            } else {
                uiState = SnackbarEvent.Timed(
                    app.getString(R.string.play_queue_updated),
                    SnackbarDuration.Short,
                )
                // Tells the media session the queue contents changed, only when at least one entry
                // was added.
                mediaController?.transportControls
                    ?.sendCustomAction(REQ_CONTENT_CHANGE, null)
            }
        }
    }

    override fun onAddToFavorites(position: Int) {
        if (busy) return
        viewModelScope.launch {
            addSelectedToFavorites(app, ArrayList(playlist), false, position)
        }
    }

    override fun onAddToPlayList(playlist: String, position: Int) {
        if (busy) return
        viewModelScope.launch {
            addSelectedToPlaylist(
                app, ArrayList(this@PlaylistViewModel.playlist),
                playlist, false, position,
            )
        }
    }

    // ── Playlist list builders ──

    private fun selectedPlaylistName(): String? =
        if (playlist.size > 0 && playlist[0].itemType == 0) playlist[0].name
        else null

    private fun startListTask(name: String?) {
        if (busy) return
        viewModelScope.launch {
            // The finally block also runs on cancellation from back or detach, so busy is always
            // cleared and isPlaylistOpen reflects whatever rows were loaded before the cancel.
            try {
                busy = true
                playlist.clear()
                isPlaylistOpen = false
                val flow = if (name == null) publishPlayListFlow(this)
                else publishPlayListContentsFlow(this, name)
                // Collection runs on the view model scope while the database and content resolver
                // work runs on IO; each entry is appended as it arrives, so the list fills in
                // progressively.
                flow.flowOn(Dispatchers.IO).collect {
                    it.entry?.let { e -> playlist += e }
                }
            } finally {
                playlist.sort()
                // A loaded playlist's contents always start with a type 0 header row, so a header
                // at index 0 means a single playlist is open.
                isPlaylistOpen = selectedPlaylistName() != null
                busy = false
            }
        }
    }

    private suspend fun publishPlayListFlow(scope: CoroutineScope) = flow {
        val db = app.getDatabase().playlistDao()
        for (item in db.playlistNames()) {
            emit(RowEntryHolder(RowEntry(1, item, "")))
            // Stops emitting once the collecting scope is cancelled, so a cancelled load does not
            // walk the rest of the names.
            if (scope.isActive) {
            } else {
                break
            }
        }
    }

    private suspend fun publishPlayListContentsFlow(
        scope: CoroutineScope,
        playlistName: String,
    ) = flow {
        val db = app.getDatabase().playlistDao()
        // The header row comes first, so index 0 is the back row that onItemClick turns into a
        // return to the playlist list.
        emit(RowEntryHolder(RowEntry(0, playlistName, "")))
        for (item in db.getPlaylistItems(playlistName)) {
            val uri = Uri.parse(item.uriString)
            // Only content URIs are checked against the resolver; web URIs are kept as is, and any
            // other scheme is treated as missing and deleted from the playlist. An entry that can't
            // be read now (no storage permission) is kept, as the grant may come back.
            val exists = when (uri.scheme) {
                "content" -> {
                    var present = false
                    try {
                        val dataCursor = app.contentResolver.query(
                            uri, null, null, null, null,
                        )
                        // A null cursor leaves present false, so the entry is purged just like an
                        // empty result.
                        dataCursor?.use { present = it.count > 0 }
                    } catch (e: SecurityException) {
                        present = true
                    }
                    present
                }
                // no validation
                "http",
                "https" -> true
                else -> false
            }
            if (exists) emit(
                RowEntryHolder(
                    RowEntry(3, item.name, item.uriString, 0, selected = true),
                )
            ) else {
                // Purge out stale media store contents
                db.deleteByUri(item.uriString)
            }
            // Checked after the delete as well, so a cancel never interrupts between the existence
            // test and the purge of one item.
            if (scope.isActive) {
            } else {
                break
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private suspend fun removeSelectedPlayListEntry(
        context: Context,
        selectedItem: RowEntry,
        playlistName: String,
    ) {
        withContext(Dispatchers.IO) {
            app.getDatabase().playlistDao().deleteEntry(
                playlistName,
                selectedItem.name,
                selectedItem.uriString,
            )
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private suspend fun removeSelectedPlaylist(context: Context, selectedItem: RowEntry) {
        withContext(Dispatchers.IO) {
            app.getDatabase().playlistDao().deletePlaylist(selectedItem.name)
        }
    }

    override fun onRemoveEntry(position: Int) {
        if (busy) return
        // The header decides what is removed: with no playlist open the row is a whole playlist,
        // otherwise it is one entry of the open playlist.
        val playlistName = selectedPlaylistName()
        if (playlistName == null) {
            viewModelScope.launch {
                val row = playlist[position]
                removeSelectedPlaylist(app, row)
                // The row is removed only after the database delete returns, so the list matches
                // storage; it is found again, as another removal may have moved it.
                playlist.remove(row)
            }
        } else {
            viewModelScope.launch {
                val row = playlist[position]
                removeSelectedPlayListEntry(app, row, playlistName)
                playlist.remove(row)
            }
        }
    }

    override fun isBusy(): Boolean = busy

    override fun showAddDialog(value: Boolean) {
        addDialogShown = value
    }

    override fun isAddDialogShown() = addDialogShown

    private var addDialogShown by mutableStateOf(false)
}

private const val REQ_CONTENT_CHANGE = "req_content_change"
