package app.recents

import android.app.Application
import android.net.Uri
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.audio.RowEntry
import app.audio.RowEntryHolder
import app.audio.addToQueue
import app.audio.getDatabase
import app.audio.hasReadStoragePermission
import app.drive.SnackbarEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel of the Recents list: loads the recently played entries, removes single entries and
 * starts playback of a clicked entry through the attached [MediaControllerCompat].
 */
class RecentsViewModel(
    val app: Application
) : AndroidViewModel(app), RecentsController {

    var mediaController: MediaControllerCompat? = null

    private var removeDialogShown by mutableStateOf(false)
    val isRemoveDialogShown: Boolean get() = removeDialogShown
    override val entries: SnapshotStateList<RowEntry> = mutableStateListOf()
    var uiState: SnackbarEvent by mutableStateOf(SnackbarEvent.Dismissed())

    override var isLoading by mutableStateOf(false)

    /** Emits the recents rows; rows with file:// URIs are deleted from the database instead. */
    private suspend fun publishRecentsFlow(scope: CoroutineScope): Flow<RowEntryHolder> = flow {
        val recentDao = getDatabase(app).recentDao()
        for (uriEntry in recentDao.getAll()) {
            val scheme = Uri.parse(uriEntry.uri).scheme
            if (scheme == "file") {
                recentDao.deleteByUri(uriEntry.uri)
            } else {
                emit(RowEntryHolder(RowEntry(3, uriEntry.name, uriEntry.uri, uriEntry.position, true)))
            }
            // Stops reading rows once the collecting coroutine is cancelled; a row already read is
            // still handled first.
            if (!scope.isActive) break
        }
    }

    private fun startListLoad() {
        // Checked before launching so a second call while a load runs does not clear and refill
        // the list twice.
        if (isLoading || !hasReadStoragePermission(app)) return
        viewModelScope.launch {
            try {
                entries.clear()
                isLoading = true
                // Permission is read again inside the coroutine because it may have changed since
                // the launch.
                if (!hasReadStoragePermission(app)) return@launch
                publishRecentsFlow(this)
                    .flowOn(Dispatchers.IO)
                    .collect { holder -> holder.entry?.let(entries::add) }
            } finally {
                isLoading = false
            }
        }
    }

    /** Cancels work only when a load is running; returns whether it did. */
    fun cancelLoading(): Boolean {
        if (!isLoading) return false
        // Cancels the scope's children, so every coroutine in viewModelScope stops, not only the
        // list load.
        viewModelScope.coroutineContext.cancelChildren()
        return true
    }

    /** Drops the controller and cancels the work running in [viewModelScope]. */
    fun detachController() {
        mediaController = null
        viewModelScope.coroutineContext.cancelChildren()
    }

    /** Row removal: delete the recents database row, then the list entry. */
    fun onRemoveEntry(position: Int) {
        if (isLoading) return
        viewModelScope.launch {
            // The entry is read before the database delete; that entry is removed from the list
            // only after the delete returns, wherever another removal has moved it.
            val row = entries[position]
            withContext(Dispatchers.IO) {
                getDatabase(app).recentDao().deleteEntry(row.name, row.uriString)
            }
            entries.remove(row)
        }
    }

    /** Binds the controller and loads the list if it is empty. */
    fun attachController(controller: MediaControllerCompat?) {
        mediaController = controller
        // Clears a flag that a cancelled earlier load may not have reset; a load still running
        // keeps it, so no second load starts beside it.
        if (viewModelScope.coroutineContext.job.children.none { it.isActive }) isLoading = false
        if (entries.isEmpty()) startListLoad()
    }

    override fun onItemClick(position: Int) {
        // Out-of-range positions and clicks during a load are ignored.
        if (isLoading || position < 0 || position >= entries.size) return
        val uri = entries[position].uriString
        viewModelScope.launch {
            // Queue the recents list again, then play the clicked entry.
            addToQueue(app, ArrayList(entries), false, position)
            mediaController?.transportControls?.playFromMediaId(uri, null)
            uiState = SnackbarEvent.Collapsed()
        }
    }

    override fun showRemoveDialog(show: Boolean) {
        removeDialogShown = show
    }
}
