/*
 * Scans device images through MediaStore into an observable list and stores the URI of one chosen
 * image in preferences. loadWallpapers checks permission and whether the list is empty, then
 * startListTask launches a coroutine. That coroutine clears the list, raises isLoading, and
 * collects publishImagesFlow on the IO dispatcher. Finally it reverses the list and lowers the
 * flag. isLoading is the shared guard against overlapping scans and against saving during a scan.
 */
package app.theme

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.audio.RowEntry
import app.audio.RowEntryHolder
import app.audio.getPreferences
import app.audio.hasReadStoragePermission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class ThemeViewModel(val app: Application) : AndroidViewModel(app), ThemeState {
  /**
   * Entries are appended in the collecting coroutine as each cursor row arrives, so observers see
   * the list grow during a scan.
   */
  override val wallpapers = mutableStateListOf<RowEntry>()
  /**
   * It is true from the start of a scan until that scan's finally block runs.
   */
  override var isLoading by mutableStateOf(false)

  // Cancels a running scan; returns true when one was in progress
  fun cancelIfLoading(): Boolean {
    if (isLoading) {
      // Only the running work is cancelled; the scope stays usable for the next load.
      viewModelScope.coroutineContext[Job]?.cancelChildren()
      return true
    }
    return false
  }

  /**
   * Unlike cancelIfLoading, it cancels regardless of isLoading and reports nothing.
   */
  fun cancelJob() {
    viewModelScope.coroutineContext[Job]?.cancelChildren()
  }

  fun loadWallpapers() {
    // Clears a stale flag, left by a cancelled scan, so startListTask below is not blocked; a scan
    // still running keeps it, so no second scan starts beside it.
    if (viewModelScope.coroutineContext.job.children.none { it.isActive }) isLoading = false
    // A non-empty list skips the scan, so calling this again after a finished load does not
    // rescan.
    if (app.hasReadStoragePermission() && wallpapers.isEmpty())
      startListTask()
  }

  @SuppressLint("Range")
  private suspend fun publishImagesFlow(scope: CoroutineScope, context: Context) = flow {
    app.contentResolver.query(
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.TITLE
      ),
      null,
      null,
      null
    )?.use {
      // An empty cursor, or one that cannot move to its first row, ends the flow with no
      // emissions. A null cursor skips the use block the same way.
      if (it.count <= 0 || !it.moveToFirst())
        return@flow
      do {
        val id = it.getLong(it.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
        val title = it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE))
        // Appends the row id to the images collection URI, so id 42 yields that URI ending in /42.
        val uri = ContentUris.withAppendedId(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id
        )
        emit(
          RowEntryHolder(
            // item type 3 marks an image entry
            RowEntry(
              3,
              title,
              uri.toString()
            )
          )
        )
      } while (scope.isActive && it.moveToNext())
    }
  }

  private fun startListTask() {
    // Refuses to start while a scan is marked running or while read permission is missing.
    if (isLoading || !app.hasReadStoragePermission())
      return
    viewModelScope.launch {
      try {
        wallpapers.clear()
        isLoading = true
        publishImagesFlow(this, app).flowOn(Dispatchers.IO).collect { holder ->
          holder.entry?.let { wallpapers.add(it) }
        }
      } finally {
        // This runs on normal completion and on cancellation, reversing emission order, so rows A,
        // B, C become C, B, A.
        wallpapers.reverse()
        isLoading = false
      }
    }
  }

  @SuppressLint("ApplySharedPref")
  override fun saveWallpaper(index: Int): Boolean {
    // Rejects saving mid-scan, for any index outside the list, or for an entry whose type is not
    // 3. For example, index 5 in a five-entry list fails because lastIndex is 4.
    if (isLoading || index !in 0..wallpapers.lastIndex || wallpapers[index].itemType != 3)
      return false
    // commit writes synchronously, so the preference is written before true is returned.
    app.getPreferences().edit().putString("wallpaper_key", wallpapers[index].uriString).commit()
    return true
  }
}
