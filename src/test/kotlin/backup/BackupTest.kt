/*
 * Tests that a backup writes the favorites and playlists as one JSON file in app.drive's files
 * map, and that a restore brings them back into the database. The @Before step seeds two favorites
 * and a one-entry playlist. The first test starts the backup from the UI; the others call the
 * activity's drive helper directly and check its Boolean result.
 */
package backup

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import app.audio.getDatabase
import com.mellaren.musicplayer.MusicDatabase
import favorites.FavoriteItem
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import playlist.PlaylistEntry
import testing.AppRule
import testing.io

/** Favorites and playlists backed up to Drive's app folder (the stand-in) and restored. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule
    val app = AppRule()

    private lateinit var db: MusicDatabase

    @Before
    fun twoFavoritesAndAPlaylist() {
        db = getDatabase(app.activity)
        io {
            addFavorite("One", "content://media/external/audio/media/1")
            addFavorite("Two", "content://media/external/audio/media/2")
            db.playlistDao().insert(PlaylistEntry().apply { playlist = "Road"; name = "Three"; uri = "content://media/external/audio/media/3" })
        }
    }

    @Test
    fun backupThenRestore() {
        // What the drawer's Backup item sends, then the dialog's Backup button.
        app.activity.model.navigateTo("backup_tag")
        app.idle()
        // Requiring a dialog ancestor picks the dialog's button and not another node with the same
        // text.
        app.compose.onNode(hasText("Backup") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        app.snackbar("Backed up to Google Drive")

        // single() fails unless exactly one file was uploaded.
        val file = app.drive.files.values.single()
        assertEquals(listOf("appDataFolder"), file.parents)
        val json = JSONObject(file.content)
        assertEquals(2, json.getJSONArray("favorites").length())
        // Index 1 holding Two shows that the favorites keep the order they were added in.
        assertEquals("Two", json.getJSONArray("favorites").getJSONObject(1).getString("name"))
        assertEquals("Road", json.getJSONArray("playlists").getJSONObject(0).getString("playlist"))

        // Only Two and the playlist are removed. One stays, so the later check for exactly One and
        // Two also shows that restore adds no duplicate.
        io {
            db.favoritesStore().removeByUri("content://media/external/audio/media/2")
            db.playlistDao().deletePlaylist("Road")
        }
        assertTrue(runBlocking { app.activity.drive.restore() })
        io {
            assertEquals(listOf("One", "Two"), db.favoritesStore().getItems().map { it.title })
            assertEquals(listOf("Road"), db.playlistDao().playlistNames())
            assertEquals(listOf("Three"), db.playlistDao().getPlaylistItems("Road").map { it.name })
        }
    }

    @Test
    fun backupAgainUpdatesTheSameFile() {
        assertTrue(runBlocking { app.activity.drive.backup() })
        val id = app.drive.files.keys.single()
        io { addFavorite("Four", "content://media/external/audio/media/4") }
        assertTrue(runBlocking { app.activity.drive.backup() })
        // There is still one key, the same id, so the second backup updated the file; the 3
        // favorites are the two seeded ones plus Four.
        assertEquals(listOf(id), app.drive.files.keys.toList())
        assertEquals(3, JSONObject(app.drive.files.getValue(id).content).getJSONArray("favorites").length())
    }

    @Test
    fun backupWithoutTheServerReportsTheFailure() {
        // With the server stopped, backup returns false and the failure snackbar shows.
        app.drive.stop()
        assertFalse(runBlocking { app.activity.drive.backup() })
        app.snackbar("Backup to Google Drive failed")
    }

    private fun addFavorite(name: String, uri: String) =
        db.favoritesStore().add(FavoriteItem().apply { title = name; this.uri = uri })
}
