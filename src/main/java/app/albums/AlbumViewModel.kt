/*
 * Runs an album browser that fills an observable list with either every album or one album's
 * tracks. startListTask collects a flow on the IO dispatcher, and its finally block sorts the rows
 * and sets selection and empty state, whether the load ends or is cancelled. Row clicks switch
 * between the two levels or queue and play a track. The favorites, playlist and queue actions pass
 * a copy of the list and a position to helper functions. Most actions are ignored while isLoading
 * is true, and the media controller set in onConnected receives play and custom actions.
 */
package app.albums

import android.app.Application
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.material.SnackbarDuration
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.audio.RowEntry
import app.audio.addSelectedToFavorites
import app.audio.addSelectedToPlaylist
import app.audio.addToQueue
import app.audio.hasReadStoragePermission
import app.drive.SnackbarEvent
import com.mellaren.musicplayer.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class AlbumViewModel(val app: Application) : AndroidViewModel(app), AlbumActions {

    var mediaController: MediaControllerCompat? = null
    /**
     * Set to 0 while the album list loads and to 1 while an album's tracks load; handleBack reads
     * it to decide whether back leaves the album.
     */
    private var listType = 0

    override val items: SnapshotStateList<RowEntry> = mutableStateListOf()

    override var isLoading by mutableStateOf(false)
    var emptyState by mutableStateOf(false)
    override var isSelectionMode by mutableStateOf(false)
    override var event: SnackbarEvent by mutableStateOf(SnackbarEvent.Dismissed())

    var selectedIndex by mutableStateOf(0)

    /**
     * Returns true when the back press was consumed and false when the caller should handle it.
     */
    fun handleBack(): Boolean {
        if (isLoading) {
            // Cancelling the scope's children stops the running load, and the finally block then
            // sorts and resets isLoading.
            viewModelScope.coroutineContext[Job]?.cancelChildren()
            return true
        }
        if (listType == 1) {
            // Row 0 of an open album is its type-0 header, and clicking it reloads the album list.
            onItemClick(0)
            return true
        }
        return false
    }

    fun releaseSession() {
        mediaController = null
        // Only the running work is cancelled; the scope stays usable after the next resume.
        viewModelScope.coroutineContext[Job]?.cancelChildren()
    }

    companion object {
        private const val EXTERNAL_CONTENT_CHANGED = "req_content_change"
    }

    /** Name of the first entry when it is of type 0, otherwise null. */
    private fun firstTitle(): String? =
        if (items.size > 0 && items[0].itemType == 0) items[0].name else null

    /**
     * An empty list also counts as top level, because firstTitle returns null for it.
     */
    override val isTopLevel get() = firstTitle() == null

    /** The open album's name, or "" on the album list. */
    val title get() = firstTitle() ?: ""

    /** The FAB queues the open album, so it shows only while one is open. */
    val fabVisible get() = !isTopLevel

    /**
     * showAll forces the full album list even if the load code is later given a name.
     */
    fun refresh() { if (isLoading) return; startListTask(null, showAll = true) }

    fun onConnected(controller: MediaControllerCompat?) {
        mediaController = controller
        // Clearing the flag first lets the startListTask call below run.
        isLoading = false
        if (hasReadStoragePermission(app)) {
            // Loads only when the list is empty, so a reconnect keeps whichever level is open.
            if (items.isEmpty()) startListTask(null)
        } else {
            selectedIndex = 0
        }
    }

    fun addToPlaylist(playlist: String, position: Int) {
        if (isLoading) return
        viewModelScope.launch {
            addSelectedToPlaylist(app, ArrayList(items), playlist, false, position)
        }
    }

    /**
     * Ignored while a load runs; the null name or showAll loads every album.
     */
    private fun startListTask(name: String?, showAll: Boolean = false) {
        if (isLoading) return
        viewModelScope.launch {
            try {
                isLoading = true
                items.clear()
                emptyState = false
                selectedIndex = 0
                // A cancel during this delay still runs the finally block, which leaves an empty
                // list with emptyState true because all() on no rows is true.
                delay(300)
                val flow = if (!showAll && null != name) {
                    listType = 1
                    AlbumModel().publishAlbumContentsFlow(name, app, this)
                } else {
                    listType = 0
                    AlbumModel().publishFlow(app, this)
                }
                flow.flowOn(Dispatchers.IO)
                    .collect { holder ->
                        holder.entry?.let { items.add(it) }
                    }
            } finally {
                items.sort()
                // On the album list there is no type-0 header, so selection starts at 1; inside an
                // album, row 0 is the header and selection starts at 0.
                selectedIndex =
                    if (null == firstTitle()) 1 else 0
                // Nothing was found when the list holds no row besides an album's header.
                emptyState = items.all { it.itemType == 0 }
                isLoading = false
            }
        }
    }

    override fun onItemClick(position: Int) {
        if (isLoading) return
        // Out-of-range positions, including any position on an empty list, are ignored.
        if (position < 0 || position >= items.size) return
        val type = items[position].itemType
        val name = items[position].name
        // Read now: the list may be cleared or replaced before a queued track is played.
        val uri = items[position].uriString
        // Type 0 reloads the album list, type 2 opens the album named by the row, and type 3
        // queues the list and plays that row's uri; other types do nothing.
        when (type) {
            0 -> startListTask(null)
            2 -> startListTask(name)
            3 -> {
                viewModelScope.launch {
                    // A copy is passed so that later changes to items do not reach the helper.
                    addToQueue(app, ArrayList(items), false, position)
                    mediaController?.transportControls?.playFromMediaId(uri, null)
                    event = SnackbarEvent.Collapsed()
                }
            }
        }
    }

    override fun onAddToFavorites(position: Int) {
        if (isLoading) return
        viewModelScope.launch {
            addSelectedToFavorites(app, ArrayList(items), false, position)
        }
    }

    override fun onAddToQueue(collapse: Boolean, position: Int) {
        if (isLoading) return
        viewModelScope.launch {
            val result = addToQueue(app, ArrayList(items), collapse, position)
            // A result of 0 or below means nothing was queued, so only the nothing-added snackbar
            // is shown and no custom action is sent.
            if (result <= 0) {
                event = SnackbarEvent.Timed(app.getString(R.string.nothing_added), SnackbarDuration.Short)
                return@launch
            }
            event = SnackbarEvent.Timed(app.getString(R.string.play_queue_updated), SnackbarDuration.Short)
            if (collapse) {
                // With collapse set, the snackbar shows for one second first, and the custom
                // action below is sent only after that delay.
                delay(1000)
                launch {
                    event = SnackbarEvent.Collapsed()
                }
            }
            mediaController?.transportControls?.sendCustomAction(EXTERNAL_CONTENT_CHANGED, null)
        }
    }
}
