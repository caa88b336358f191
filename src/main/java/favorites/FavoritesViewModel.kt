/*
 * Holds the favorites screen's state in Compose-observable values and runs its actions in
 * viewModelScope. attachMediaController starts a load when storage can be read and the list is
 * empty. The load streams stored favorites from an IO-bound flow, deletes unreachable ones from
 * the store, appends the rest through FavoritesCollector, and sorts them at the end. isLoading
 * blocks the remove, play, queue and playlist actions until the load ends. cancelPending and
 * releaseMediaController stop every running launch.
 */
package favorites

import kotlinx.coroutines.Dispatchers
import android.app.Application
import android.net.Uri
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.material.SnackbarDuration
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.audio.RowEntry
import app.audio.RowEntryHolder
import app.audio.addSelectedToPlaylist
import app.audio.addToQueue
import app.audio.getDatabase
import app.audio.hasReadStoragePermission
import app.audio.removeSelectedFavorite
import com.mellaren.musicplayer.R
import app.drive.SnackbarEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class FavoritesViewModel(val app: Application) : AndroidViewModel(app), FavoritesActions {
    /**
     * When null, play and content-change requests are skipped, but queue changes still go through.
     */
    var mediaController: MediaControllerCompat? = null
    override val favorites: SnapshotStateList<RowEntry> = mutableStateListOf()
    /**
     * Each property below wraps a mutableStateOf, so composables that read it recompose when its
     * setter runs.
     */
    private val eventState = mutableStateOf<SnackbarEvent>(SnackbarEvent.Dismissed())
    override var event: SnackbarEvent
        get() = eventState.value
        set(e) {
            eventState.value = e
        }
    private val loading = mutableStateOf(false)
    override var isLoading: Boolean
        get() = loading.value
        set(b) {
            loading.value = b
        }
    private val playlistDialogShown = mutableStateOf(false)
    override var isPlaylistDialogShown: Boolean
        get() = playlistDialogShown.value
        set(b) {
            playlistDialogShown.value = b
        }
    private val removeDialogShown = mutableStateOf(false)
    override var isRemoveDialogShown: Boolean
        get() = removeDialogShown.value
        set(b) {
            removeDialogShown.value = b
        }

    /** The FAB queues the favorites, so it shows only when there are some. */
    fun isFabVisible() = favorites.isNotEmpty()

    /**
     * Returns whether a load was running. If one was, every launch in the scope is cancelled,
     * queue and playlist actions included, and the load's finally block resets isLoading.
     */
    fun cancelPending(): Boolean {
        return if (isLoading) {
            // This cancels the running launches; viewModelScope still accepts new ones.
            viewModelScope.coroutineContext.cancelChildren()
            true
        } else {
            false
        }
    }

    fun releaseMediaController() {
        mediaController = null
        // Cancelling the scope's children stops loading and every pending action.
        viewModelScope.coroutineContext.cancelChildren()
    }

    override fun onRemoveEntry(index: Int) {
        if (!isLoading) {
            viewModelScope.launch {
                // The entry is read before it is removed, so the same row that was deleted from the
                // store is dropped, wherever another removal has moved it.
                val entry = favorites[index]
                removeSelectedFavorite(app, entry)
                favorites.remove(entry)
            }
        }
    }

    /**
     * Reattaching with a non-empty list keeps it, because a load starts only with read permission
     * and an empty list.
     */
    fun attachMediaController(mediaController: MediaControllerCompat?) {
        this.mediaController = mediaController
        // Clears a flag that a cancelled earlier load may not have reset; a load still running
        // keeps it, so no second load starts beside it.
        if (viewModelScope.coroutineContext.job.children.none { it.isActive }) isLoading = false
        if (app.hasReadStoragePermission() && favorites.isEmpty()) {
            startListTask()
        }
    }

    // Emits the favorites that are still reachable and drops the others from the store.
    private suspend fun publishFavoritesFlow(coroutineScope: CoroutineScope): Flow<RowEntryHolder> {
        return flow {
            // flowOn(Dispatchers.IO) in startListTask moves this block's database and
            // content-resolver work off the collector's thread.
            val store = app.getDatabase().favoritesStore()
            store.getItems().forEach {
                val uri = Uri.parse(it.uri)
                // A content uri counts as reachable when its query returns a cursor with at least
                // one row. A null cursor or a SecurityException means it does not. Web uris are
                // kept without a check, and any other scheme is dropped.
                val canAccess =
                        when (uri.scheme) {
                            "content" ->
                                    try {
                                        app.contentResolver.query(
                                                        uri,
                                                        null,
                                                        null,
                                                        null,
                                                        null
                                                )
                                                .use { cursor -> return@use (cursor?.count ?: 0) > 0 }
                                    } catch (e: SecurityException) {
                                        false
                                    }
                            "http", "https" -> true
                            else -> false
                        }
                // Unreachable rows are deleted from the store as they are met, so they do not come
                // back on the next load.
                if (canAccess)
                        emit(
                                RowEntryHolder(
                                        RowEntry(3, it.title, it.uri, seek = 0, selected = true)
                                )
                        ) else store.removeByUri(it.uri)
                // coroutineScope is the launching coroutine, so cancelChildren stops the walk
                // after the current item.
                if (!coroutineScope.isActive) return@flow
            }
        }
    }

    /**
     * Refuses to start beside a running load or without read permission.
     */
    private fun startListTask() {
        if (!isLoading && app.hasReadStoragePermission()) {
            viewModelScope.launch {
                try {
                    // Clearing first keeps a rerun load from duplicating rows.
                    favorites.clear()
                    isLoading = true
                    publishFavoritesFlow(this)
                            .flowOn(Dispatchers.IO)
                            .collect(FavoritesCollector(this@FavoritesViewModel))
                } finally {
                    // Runs on completion and on cancellation alike. Whatever was collected is
                    // sorted by RowEntry's natural order, and the guard is released.
                    favorites.sort()
                    isLoading = false
                }
            }
        }
    }

    override fun onAddToPlayList(playlist: String, index: Int) {
        if (!isLoading) {
            viewModelScope.launch {
                // Passes a copy of the whole list, so later removals do not change what is added.
                addSelectedToPlaylist(
                        app,
                        ArrayList<RowEntry>(favorites),
                        playlist,
                        false,
                        index
                )
            }
        }
    }

    override fun onItemClick(index: Int) {
        if (!isLoading && index in 0 until favorites.size) {
            // The uri is read before launching, so playback targets the row that was clicked even
            // if the list changes before the queue is rebuilt.
            val uri = favorites[index].uriString
            viewModelScope.launch {
                // Queues the whole list with the clicked index, then requests that uri from the
                // player and collapses the snackbar.
                addToQueue(app, ArrayList<RowEntry>(favorites), false, index)
                mediaController?.transportControls?.playFromMediaId(uri, null)
                event = SnackbarEvent.Collapsed()
            }
        }
    }

    override fun onAddToQueue(playNow: Boolean, index: Int) {
        if (!isLoading) {
            viewModelScope.launch {
                val added = addToQueue(app, ArrayList<RowEntry>(favorites), playNow, index)
                // A count of zero or less means nothing was queued. Only a message is shown, and
                // the player is not notified.
                if (added <= 0) {
                    event =
                            SnackbarEvent.Timed(
                                    app.getString(R.string.nothing_added),
                                    SnackbarDuration.Short
                            )
                } else {
                    event =
                            SnackbarEvent.Timed(
                                    app.getString(R.string.play_queue_updated),
                                    SnackbarDuration.Short
                            )
                    // The player gets this custom action only when something was added.
                    mediaController?.transportControls?.sendCustomAction("req_content_change", null)
                }
            }
        }
    }

    /**
     * Receives the flow's items in the launching coroutine's context and appends each non-null
     * entry, so the list grows row by row while the load runs.
     */
    class FavoritesCollector(private val viewModel: FavoritesViewModel) :
            FlowCollector<RowEntryHolder> {
        override suspend fun emit(value: RowEntryHolder) {
            value.entry?.let { viewModel.favorites.add(it) }
        }
    }
}
