/*
 * Exposes the wallpaper list, a loading flag, and saving a chosen entry by index.
 */
package app.theme

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.audio.RowEntry

interface ThemeState {
    val wallpapers: SnapshotStateList<RowEntry>
    val isLoading: Boolean
    fun saveWallpaper(index: Int): Boolean
}
