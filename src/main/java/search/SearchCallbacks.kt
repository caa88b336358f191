/*
 * Declares what a search screen needs: run a query, observe busy state and results, and act on a
 * result by its index.
 */
package search

import androidx.compose.runtime.snapshots.SnapshotStateList

import app.audio.RowEntry

import app.drive.SnackbarEvent

interface SearchCallbacks {
    fun search(query: String)
    val busy: Boolean
    val results: SnapshotStateList<RowEntry>
    fun onItemClick(index: Int)
    var uiEvent: SnackbarEvent
    var playlistDialogShown: Boolean
    fun onAddToFavorites(index: Int)
    fun onAddToQueue(index: Int)
}
