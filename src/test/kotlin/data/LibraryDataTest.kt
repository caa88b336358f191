/*
 * Checks that the queue, favorites and playlist helpers write the expected rows to the Room
 * database, each test starting from a fresh database. The third test writes a version 4 schema
 * with raw SQLite, then opens it through getDatabase and expects the rows carried over and the
 * musicfolders table gone. The private io helper runs each database query on the IO dispatcher.
 */
package data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.audio.RowEntry
import app.audio.addSelectedToFavorites
import app.audio.addSelectedToPlaylist
import app.audio.addToQueue
import app.audio.getDatabase
import app.audio.getPlayLists
import app.audio.getQueuePositionAndSize
import app.audio.isQueueEmpty
import app.audio.removeSelectedFavorite
import app.audio.shuffleQueue
import com.mellaren.musicplayer.MusicDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.AppRule

/** Queue, favorites, playlists and recents kept in musicdatabase.db by app/audio/DB.kt. */
@RunWith(RobolectricTestRunner::class)
class LibraryDataTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Three rows titled One, Two and Three, each with 3 as first argument and true as last, and
     * each uri made from its title.
     */
    private val rows = listOf("One", "Two", "Three").map { RowEntry(3, it, "content://media/external/audio/media/$it", 0, true) }

    /**
     * Runs before each test; the first assertions of the tests rely on an empty queue.
     */
    @Before
    fun freshDatabase() = AppRule.forgetDatabase()

    @Test
    fun queueFavoritesAndPlaylistsAreKept() = runBlocking {
        assertTrue(context.isQueueEmpty())
        addToQueue(context, ArrayList(rows), true, 0)
        assertFalse(context.isQueueEmpty())
        // rows[1] is Two, the second of three rows, so the text is "2 of 3".
        context.getQueuePositionAndSize(rows[1].uriString).run { assertEquals("2 of 3", "$current of $total") }
        context.shuffleQueue()
        // Only the set is compared, since shuffling leaves the order unknown but must keep every
        // uri.
        assertEquals(rows.map { it.uriString }.toSet(), io { queueDao().getAll().map { it.uri }.toSet() })

        // The same three rows are added twice, yet after one removal exactly Two and Three remain,
        // so a repeated add stores no duplicates.
        repeat(2) { addSelectedToFavorites(context, ArrayList(rows), true, 0) }
        removeSelectedFavorite(context, rows[0])
        assertEquals(listOf("Two", "Three"), io { favoritesStore().getItems().map { it.title } })

        // Road is filled twice with all three rows and still holds 3 items; Walk gets only the row
        // at index 2 because its flag is false.
        repeat(2) { addSelectedToPlaylist(context, ArrayList(rows), "Road", true, 0) }
        addSelectedToPlaylist(context, ArrayList(rows), "Walk", false, 2)
        assertEquals(listOf("Road", "Walk"), getPlayLists(context))
        assertEquals(3, io { playlistDao().getPlaylistItems("Road").size })
    }

    @Test
    fun addToQueueCountsOnlyNewSelectedTracks() = runBlocking {
        // Five rows: the three shared rows, Four with false as last argument, and A with 1 as
        // first argument.
        val picked = ArrayList(rows + RowEntry(3, "Four", "content://four", 0, false) + RowEntry(1, "A", "content://a", 0, true))
        // Only the three shared rows count: Four and A are left out. The repeat adds 0 because
        // their uris are already queued.
        assertEquals(3, addToQueue(context, picked, true, 0))
        assertEquals(0, addToQueue(context, picked, true, 0))
        // With false and index 3, only picked[3], Four, is added; the next call finds it queued
        // and adds 0, leaving 4 rows.
        assertEquals(1, addToQueue(context, picked, false, 3))
        assertEquals(0, addToQueue(context, picked, false, 3))
        assertEquals(4, io { queueDao().count() }.toInt())
    }

    @Test
    fun aVersion4DatabaseUpgradesWithItsRows() {
        // The parent folder is created first because the databases directory may not exist yet in
        // a fresh test app.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("musicdatabase.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE queue (_id INTEGER PRIMARY KEY, name TEXT, uri TEXT)")
            db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, name TEXT, uri TEXT)")
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, playlist TEXT, name TEXT, uri TEXT)")
            db.execSQL("CREATE TABLE recents (_id INTEGER PRIMARY KEY, name TEXT, uri TEXT, seek INTEGER)")
            db.execSQL("CREATE TABLE musicfolders (_id INTEGER PRIMARY KEY, foldername TEXT, path TEXT)")
            // Every value is put as a string; the INTEGER column still takes "1500", which the
            // migrated position is expected to read back as 1500.
            fun row(vararg pairs: Pair<String, Any>) = ContentValues().apply { pairs.forEach { (k, v) -> put(k, v.toString()) } }
            db.insert("queue", null, row("name" to "Q", "uri" to "content://q"))
            db.insert("favorites", null, row("name" to "F", "uri" to "content://f"))
            db.insert("playlists", null, row("playlist" to "P", "name" to "E", "uri" to "content://e"))
            db.insert("recents", null, row("name" to "R", "uri" to "content://r", "seek" to 1500))
            db.insert("musicfolders", null, row("foldername" to "M", "path" to "/m"))
            // The version is set before the handle closes, so the next open through getDatabase
            // sees version 4 and upgrades from it.
            db.version = 4
        }
        // This first access through getDatabase runs the upgrade on the file written above.
        io {
            assertEquals("Q", queueDao().getAll().single().name)
            assertEquals("F", favoritesStore().getItems().single().title)
            assertEquals("E", playlistDao().getPlaylistItems("P").single().name)
            // The old seek column's value is expected as the recent entry's position.
            assertEquals(1500, recentDao().getAll().single().position)
            // No row in sqlite_master names musicfolders, so the upgrade dropped that table.
            openHelper.readableDatabase.query("SELECT name FROM sqlite_master WHERE name = 'musicfolders'").use { assertEquals(0, it.count) }
        }
    }

    /** Room refuses the main thread, which the test runs on. */
    private fun <T> io(block: MusicDatabase.() -> T) = runBlocking(Dispatchers.IO) { getDatabase(context).block() }
}
