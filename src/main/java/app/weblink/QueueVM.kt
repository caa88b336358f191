/*
 * Keeps an in-memory, observable copy of a stored play queue and relays user actions on it to a
 * media controller. A launched coroutine lists the stored queue through a flow on the IO
 * dispatcher, adds each reachable entry to the observable list and drops unreachable ones from
 * storage. The controller callback then writes duration, position and playback state back into
 * matching items. A shared busy flag is set while listing or buffering, and most user actions
 * return early while it is set. Transport calls do nothing until a controller is supplied through
 * onControllerConnected or attachController, and each change to the stored queue is followed by
 * the "req_content_change" custom action.
 */
package app.weblink

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.compose.material.SnackbarDuration
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.audio.RowEntry
import app.audio.addQueueItemToPlaylist
import app.audio.addSelectedQueueEntryToFavorites
import app.audio.addToQueue
import app.audio.getDatabase
import app.audio.hasReadStoragePermission
import app.audio.shuffleQueue

import app.drive.SnackbarEvent

import com.mellaren.musicplayer.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class QueueVM(private val app: Application) : AndroidViewModel(app), QueueActions {
    /**
     * Observable list of queue items; callbacks replace elements with copies instead of mutating
     * them, so observers see each change.
     */
    private val queue = mutableStateListOf<QueueItem>()
    /**
     * Gate for user actions; listing and buffering set it, and metadata, playback updates and the
     * end of listing clear it.
     */
    private val busy = mutableStateOf(false)
    private val playingIndex = mutableStateOf(0)
    private val message = mutableStateOf<SnackbarEvent>(SnackbarEvent.Dismissed())
    private val playlistDialogShown = mutableStateOf(false)
    private val removeDialogShown = mutableStateOf(false)
    /**
     * Receives controller updates and writes them into the matching queue items; it is handed out
     * through getMediaCallback and has no registration of its own.
     */
    private val mediaCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            if (metadata == null) return
            val uri: String = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
            val title: String = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            val duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
            when {
                // Items are matched by URI, and only the first match gets the new duration,
                // converted to Int.
                uri != "" -> {
                    val i = queue.indexOfFirst { uri == it.uri }
                    if (i != -1) queue[i] = queue[i].copy(duration = duration.toInt())
                }
            }
            // Busy is cleared on every non-null metadata update, even when no item matched.
            busy.value = false
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)
            if (state == null) return
            if (queue.size == 0) return
            // The active queue item id is used directly as a position in this list, so an id of 2
            // updates queue[2]; ids outside the list are ignored.
            val i = state.activeQueueItemId.toInt()
            if (i !in 0 until queue.size) return
            val range = 0 until queue.size
            // Every other item is reset to STATE_NONE, so at most the active item keeps a non-none
            // state.
            for (j in range) {
                if (j != i) if (queue[j].state != PlaybackStateCompat.STATE_NONE) queue[j] =
                    queue[j].copy(state = PlaybackStateCompat.STATE_NONE)
            }
            // States not listed here, such as stopped, change only the other items through the
            // loop above.
            when (state.state) {
                PlaybackStateCompat.STATE_PLAYING -> {
                    // Both branches give STATE_PLAYING here, because the second is taken only when
                    // the stored state already equals it.
                    val playState =
                        if (queue[i].state != state.state) state.state else queue[i].state
                    queue[i] = queue[i].copy(position = state.position.toInt(), state = playState)
                    busy.value = false
                }
                PlaybackStateCompat.STATE_PAUSED -> {
                    queue[i] =
                        queue[i].copy(position = state.position.toInt(), state = state.state)
                    busy.value = false
                }
                PlaybackStateCompat.STATE_BUFFERING -> {
                    // Buffering zeroes the position and sets busy, which blocks seek, play and
                    // edits until a later state clears it.
                    queue[i] = queue[i].copy(position = 0, state = state.state)
                    busy.value = true
                }
                PlaybackStateCompat.STATE_ERROR -> {
                    message.value = SnackbarEvent.Timed(
                        app.getString(R.string.play_error),
                        SnackbarDuration.Short
                    )
                    queue[i] = queue[i].copy(position = 0, state = state.state)
                    busy.value = false
                }
                PlaybackStateCompat.STATE_NONE -> {
                    queue[i] = queue[i].copy(position = 0, state = state.state)
                    busy.value = false
                }
            }
        }
    }
    /**
     * Null until a controller is supplied; every transport call goes through safe calls, so they
     * do nothing while it is null.
     */
    private var controller: MediaControllerCompat? = null
    /**
     * Reads the stored rows and emits a QueueObject for each reachable one, with mediaIcon 3. The
     * scope parameter is only used to stop the loop early once that scope is cancelled.
     */
    private suspend fun publishQueueObjectsFlow(scope: CoroutineScope) = flow {
        val queueDao = app.getDatabase().queueDao()
        for (c in queueDao.getAll()) {
            val uri = c.uri.toUri()
            var ok = false
            // Only http, https, readable files (which addPendingUri takes) and readable content
            // URIs are kept; any other scheme leaves ok false and the entry is deleted.
            when (uri.scheme) {
                "http", "https" -> ok = true
                "file" -> ok = uri.path?.let { File(it).canRead() } == true
                "content" -> {
                    try {
                        val cursor = app.contentResolver.query(uri, null, null, null, null)
                        // A cursor with at least one row counts as reachable, and use closes it. A
                        // null cursor leaves ok false.
                        if (cursor != null) ok = cursor.use { it.count > 0 }
                    } catch (se: SecurityException) {
                        ok = false
                    }
                }
            }
            // Entries whose source can no longer be reached are dropped from the stored queue
            if (ok) emit(
                QueueObject(
                    QueueItem(
                        3,
                        c.name,
                        c.uri
                    )
                )
            ) else {
                // Each dropped row gets its own notification to the service.
                queueDao.deleteByUri(c.uri)
                controller?.transportControls?.sendCustomAction("req_content_change", null)
            }

            if (!scope.isActive) break
        }
    }

    /**
     * With all set, every row is deleted. Otherwise only the row whose name and URI match
     * list[index] is deleted, and an index at or past the list size deletes nothing. The service
     * is notified in both cases.
     */
    private suspend fun removeSelectedQueueItems(list: ArrayList<QueueItem>?, all: Boolean, index: Int) {
        withContext(Dispatchers.IO) {
            val queueDao = app.getDatabase().queueDao()
            if (all) queueDao.deleteAll()
            else if (list != null && index < list.size) queueDao.deleteEntry(list[index].name, list[index].uri)
            controller?.transportControls?.sendCustomAction("req_content_change", null)
        }
    }

    /**
     * The finally block runs on completion and on cancellation. It asks the service for its state,
     * clears busy and sets playingIndex to 2048, the value onControllerConnected uses when read
     * permission is granted.
     */
    private fun startListTask() {
        viewModelScope.launch {
            try {
                queue.clear()
                busy.value = true
                playingIndex.value = 0
                // Passing the launched coroutine's scope lets cancelJobIfBusy or detachController
                // end the listing loop between rows.
                publishQueueObjectsFlow(this).flowOn(Dispatchers.IO).collect {
                    it.item?.let { item -> queue.add(item) }
                }
            } finally {
                controller?.transportControls?.sendCustomAction("req_music_state", null)
                busy.value = false
                playingIndex.value = 2048
            }
        }
    }

    override fun onSeekTo(position: Int) {
        if (busy.value) return
        controller?.transportControls?.seekTo(position.toLong())
    }

    /**
     * The display name is the last path segment for file and web URIs and the DISPLAY_NAME column
     * for content URIs. Any other scheme, or a missing name, adds nothing and shows no message.
     * This path does not check busy.
     */
    fun addPendingUri(pendingUri: Uri) {
        viewModelScope.launch {
            val fileName = when (pendingUri.scheme) {
                "file", "http", "https" -> {
                    pendingUri.lastPathSegment
                }
                "content" -> {
                    try {
                        val cur = app.contentResolver.query(pendingUri, null, null, null, null)
                        cur?.use {
                            // If the column is absent this throws IllegalArgumentException, which
                            // the catch turns into a null name.
                            val column = it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                            if (it.moveToFirst()) it.getString(column)
                            else null
                        }
                    } catch (be: IllegalArgumentException) {
                        null
                    }
                }
                else -> null
            }
            val uri = pendingUri.toString()
            if (fileName != null) {
                val added = addToQueue(app, arrayListOf(RowEntry(3, fileName, uri)), false, 0)
                // addToQueue returns the number of rows added. Zero or less shows a snackbar,
                // otherwise the item is appended locally and the service is notified.
                if (added <= 0)
                    message.value = SnackbarEvent.Timed(
                        app.getString(R.string.nothing_added),
                        SnackbarDuration.Short
                    )
                else {
                    queue.add(QueueItem(3, fileName, uri))
                    controller?.transportControls?.sendCustomAction("req_content_change", null)
                }
            }
        }
    }

    override fun getMessage() = message.value

    fun getApp() = app

    fun getMediaCallback() = mediaCallback

    fun getPlayingIndex() = playingIndex.value

    override fun isPlaylistDialogShown() = playlistDialogShown.value

    override fun isRemoveDialogShown() = removeDialogShown.value

    /**
     * The item is read from the queue inside the coroutine, so it is the item at that index when
     * the coroutine runs.
     */
    override fun addToPlaylist(playlist: String, index: Int) {
        if (busy.value) return
        viewModelScope.launch {
            addQueueItemToPlaylist(app, queue[index], playlist)
        }
    }


    /**
     * Returns true only when work was cancelled, so a caller can tell whether anything was
     * interrupted.
     */
    fun cancelJobIfBusy(): Boolean {
        if (busy.value) {
            // Cancels the scope's children, the listing and any other running work; the scope still
            // takes new launches.
            viewModelScope.coroutineContext.cancelChildren()
            return true
        }
        return false
    }

    /**
     * Clears the controller first and then cancels running children, so any finally blocks that
     * try to reach the controller find it null.
     */
    fun detachController() {
        controller = null
        viewModelScope.coroutineContext.cancelChildren()
    }

    /**
     * Deletes every stored row and then lists again, which leaves an empty list with busy cleared
     * by the listing's finally block.
     */
    fun resetQueue() {
        if (busy.value) return
        viewModelScope.launch {
            removeSelectedQueueItems(null, true, 0)
            startListTask()
        }
    }

    override fun isBusy() = busy.value

    override fun removeEntry(index: Int) {
        if (busy.value) return
        viewModelScope.launch {
            // The snapshot fixes which entry the stored delete targets. The in-memory item at that
            // index is removed only after the stored delete returns.
            removeSelectedQueueItems(ArrayList(queue), false, index)
            queue.removeAt(index)
        }
    }

    override fun getQueue() = queue
    /**
     * Clears busy, then lists the queue only if read permission is granted and the list is empty.
     * Without permission playingIndex is set to 0 and nothing is listed.
     */
    fun onControllerConnected(c: MediaControllerCompat?) {
        controller = c
        busy.value = false
        if (app.hasReadStoragePermission()) {
            playingIndex.value = 2048
            if (queue.isEmpty()) startListTask()
        } else playingIndex.value = 0
    }

    override fun playItem(index: Int) {
        if (busy.value) return
        if (index !in 0 until queue.size) return
        val uri = queue[index].uri
        // Only items with mediaIcon 3 are played, and their URI is passed as the media id.
        if (queue[index].mediaIcon == 3) setPlayback(true, uri)
    }

    /**
     * The stored order is shuffled first, then the service is notified and the list is reloaded,
     * so the in-memory order follows the stored one.
     */
    fun shuffle() {
        if (busy.value) return
        viewModelScope.launch {
            app.shuffleQueue()
            controller?.transportControls?.sendCustomAction("req_content_change", null)
            startListTask()
        }
    }

    override fun setMessage(value: SnackbarEvent) {
        message.value = value
    }

    override fun setPlaylistDialogShown(value: Boolean) {
        playlistDialogShown.value = value
    }

    override fun addToFavorites(index: Int) {
        if (busy.value) return
        viewModelScope.launch {
            addSelectedQueueEntryToFavorites(app, queue[index])
        }
    }

    override fun setBusy(value: Boolean) {
        busy.value = value
    }

    override fun setRemoveDialogShown(value: Boolean) {
        removeDialogShown.value = value
    }

    fun setPlayingIndex(value: Int) {
        playingIndex.value = value
    }

    /**
     * Unlike onControllerConnected, this leaves busy and the list untouched and only asks the
     * service to report its current state.
     */
    fun attachController(cont: MediaControllerCompat?) {
        controller = cont
        cont?.transportControls?.sendCustomAction("req_music_state", null)
    }

    /**
     * Play with a null id resumes through play(), a non-null id goes to playFromMediaId, and false
     * pauses. While busy, nothing is sent.
     */
    override fun setPlayback(play: Boolean, id: String?) {
        if (busy.value) return
        when {
            play -> when (id) {
                null -> controller?.transportControls?.play()
                else -> controller?.transportControls?.playFromMediaId(
                    id,
                    null
                )
            }
            else -> controller?.transportControls?.pause()
        }
    }
}
