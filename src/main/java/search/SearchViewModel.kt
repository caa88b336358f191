/*
 * Runs a case-insensitive title search over the device's audio and serves the results to a Compose
 * search screen. search starts one coroutine that clears results, marks busy, and collects a flow
 * built by publishSearchResults on the IO dispatcher; each match is added to results as it
 * arrives. The item callbacks pass a copy of results plus an index to the shared queue, favorites
 * and playlist helpers, and all of them do nothing while busy. Playback and queue notifications go
 * through a media controller that must first be set by attachMediaController or
 * storeMediaController; while it is null those calls do nothing.
 */
package search

import android.app.Application
import android.content.ContentUris
import android.provider.MediaStore
import android.support.v4.media.session.MediaControllerCompat

import androidx.compose.material.SnackbarDuration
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
import app.audio.hasReadStoragePermission

import app.drive.SnackbarEvent

import com.mellaren.musicplayer.R

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SearchViewModel(val app: Application) : AndroidViewModel(app), SearchCallbacks {

    /* Start of user interface **/
    override val results = mutableStateListOf<RowEntry>()

    override var uiEvent by mutableStateOf<SnackbarEvent>(SnackbarEvent.Dismissed())
    /**
     * True only while a search coroutine is running; it blocks a second search and every item
     * callback.
     */
    override var busy by mutableStateOf(false)
    var active by mutableStateOf(false)
    override var playlistDialogShown by mutableStateOf(false)
    private var mediaController: MediaControllerCompat? = null
    /**
     * Read once when the view model is created and never reassigned, so active reflects the
     * permission state from that moment.
     */
    private var canReadStorage = app.hasReadStoragePermission()
    /**
     * flowOn moves only the producer to IO, so emit runs in the collecting coroutine and results
     * is changed on viewModelScope's dispatcher; holders whose entry is null are dropped.
     */
    private inner class ResultCollector : FlowCollector<RowEntryHolder> {
        override suspend fun emit(value: RowEntryHolder) {
            value.entry?.let { results.add(it) }
        }
    }

    /***********************************************************************
     *                 Start of user interface callbacks                   *
     **********************************************************************/
    fun getMediaController() = mediaController

    /**
     * Returns busy as it was before cancelling; cancelling the children stops the search and any
     * pending add or queue coroutines, and the search's finally block then clears busy.
     */
    fun cancelIfBusy() = busy.also {
        if (it) viewModelScope.coroutineContext[Job]?.cancelChildren()
    }
    /**
     * Drops the controller and cancels running work; the scope stays usable afterwards.
     */
    fun release() {
        mediaController = null
        viewModelScope.coroutineContext[Job]?.cancelChildren()
    }

    /**
     * Unlike storeMediaController, this also clears busy and recomputes active.
     */
    fun attachMediaController(controller: MediaControllerCompat?) {
        mediaController = controller
        busy = false
        active = canReadStorage
    }
    fun storeMediaController(controller: MediaControllerCompat?) {
        mediaController = controller
    }

    override fun search(query: String) = startListTask(query)

    override fun onItemClick(index: Int) {
        if (busy || index < 0 || index >= results.size) return

        // The URI is read before launching, so the entry that plays is the one tapped even if
        // results changes afterwards.
        val uri = results[index].uriString
        // song entries carry item type 3
        if (results[index].itemType == 3) viewModelScope.launch {
            // A copy is passed so that the helper keeps a fixed list even if a new search clears
            // results.
            addToQueue(getApplication<Application>(), ArrayList(results), false, index)
            // Playback starts only after the queue is filled, so the tapped entry exists in it.
            mediaController?.transportControls?.playFromMediaId(uri, null)
            uiEvent = SnackbarEvent.Collapsed()
        }
    }

    override fun onAddToFavorites(index: Int) {
        if (busy) return

        viewModelScope.launch {
            addSelectedToFavorites(getApplication<Application>(), ArrayList(results), false, index)
        }
    }

    override fun onAddToQueue(index: Int) {
        if (busy) return

        viewModelScope.launch {
            val app = getApplication<Application>()
            val inserted = addToQueue(app, ArrayList(results), false, index)

            // A count of zero or less means nothing was queued, so only a message is shown and the
            // controller is not notified.
            if (inserted <= 0) {
                uiEvent = SnackbarEvent.Timed(
                    app.getString(R.string.nothing_added),
                    SnackbarDuration.Short
                )
            }
            else {
                uiEvent = SnackbarEvent.Timed(
                    app.getString(R.string.play_queue_updated),
                    SnackbarDuration.Short
                )
                mediaController?.transportControls?.sendCustomAction("req_content_change", null)
            }
        }
    }

    fun onAddToPlaylist(playlist: String, index: Int) {
        if (busy) return
        viewModelScope.launch {
            addSelectedToPlaylist(getApplication<Application>(), ArrayList(results), playlist, false, index)
        }
    }

    /************************************************************************
     *                     End of user interface callbacks                  *
     ***********************************************************************/

    private fun startListTask(task: String) {
        // A search requested while another runs is dropped, not queued.
        if (busy) return

        viewModelScope.launch {
            try {
                results.clear()

                busy = true
                active = false
                // Passing this coroutine's scope lets the cursor loop check isActive and stop
                // reading rows once the search is cancelled.
                publishSearchResults(this, task)
                    .flowOn(Dispatchers.IO)
                    .collect(ResultCollector())
            } finally {
                // Runs on cancellation too, so busy cannot remain true after cancelIfBusy or
                // release.
                busy = false
                active = canReadStorage
            }
        }
    }

    /**
     * Queries every external audio row sorted by album and emits each row whose lowercased title
     * contains the lowercased argument; "love" matches "Lovely Day", and an empty argument matches
     * every title.
     */
    private suspend fun publishSearchResults(
        scope: CoroutineScope,
        arg: String
    ): Flow<RowEntryHolder> = flow {
        val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE)

        getApplication<Application>().contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection, null, null, MediaStore.Audio.Media.ALBUM + " ASC"
        )?. use {
            // A null cursor skips this block and an empty one returns at once, so the flow
            // completes with no emissions and results stays empty.
            if (it.count <= 0 || !it.moveToFirst()) return@use

            do {
                val titleColIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                val title = it.getString(titleColIndex)
                if (arg.lowercase(Locale.US) in title.lowercase(Locale.US)) {
                    val songColIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)

                    // Builds the item's content URI from its row id, for example id 42 gives the
                    // external audio URI with "/42" appended.
                    val songUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it.getLong(songColIndex)
                    )

                    val entry = RowEntry(
                        itemType = 3,
                        primaryName = title,
                        uriString = songUri.toString(),
                        selected = true
                    )
                    emit(RowEntryHolder(entry))
                }
            }
            // Stops at the last row or as soon as the search scope is cancelled.
            while (scope.isActive && it.moveToNext())
        }
    }
}
