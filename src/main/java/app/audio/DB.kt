/*
 * Wraps one lazily built Room database with helpers that add rows to playlists, favorites and the
 * play queue, read the queue's position and size, shuffle the queue, and look up album art and
 * track metadata in MediaStore. Each suspend helper moves its work onto Dispatchers.IO and gets
 * the database through getDatabase. Before each insert it runs the DAO's search, so a name and uri
 * pair already stored is not added again. UI row lists are filtered to selected rows of itemType 3
 * when several rows are checked; otherwise only the row at the given index is used. shuffleQueue
 * empties the queue and refills it through addToQueue.
 */
package app.audio

import kotlinx.coroutines.Dispatchers
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.player.ui.ProgressInfo
import app.weblink.QueueItem
import app.weblink.QueueListItem
import com.mellaren.musicplayer.MusicDatabase
import favorites.FavoriteItem
import kotlinx.coroutines.withContext
import playlist.PlaylistEntry
import java.util.Collections

/**
 * Holds the one database instance shared by every helper here; it is set on the first call to
 * getDatabase and then reused.
 */
private var database: MusicDatabase? = null

/**
 * Adds the queue item to the named playlist only when search finds no entry with the same
 * playlist, name and uri.
 */
suspend fun addQueueItemToPlaylist(context: Context, item: QueueItem, playlist: String){
    withContext(Dispatchers.IO){
        val dao = getDatabase(context).playlistDao()
        if(dao.search(playlist, item.name, item.uri).isEmpty()){
            val entry = PlaylistEntry()
            entry.playlist = playlist
            entry.name = item.name
            entry.uri = item.uri
            dao.insert(entry)
        }
    }
}

/**
 * Stores the queue item as a favorite, copying its name into title, unless search already returns
 * a match for that name and uri.
 */
suspend fun addSelectedQueueEntryToFavorites( context: Context,  item: QueueItem){
     withContext(Dispatchers.IO){
        val dao = getDatabase(context).favoritesStore()
        if(dao.search(item.name, item.uri).isEmpty()){
            val favorite = FavoriteItem()
            favorite.title = item.name
            favorite.uri = item.uri
            dao.add(favorite)
        }
    }
}

/**
 * When multiChecked is true, walks all entries and adds each selected row of itemType 3 that is
 * not already a favorite, and position is ignored. Otherwise only entries[position] is used, with
 * no check on its itemType or selected flag, and an out-of-range position throws.
 */
suspend fun addSelectedToFavorites(context: Context, entries: ArrayList<RowEntry>, multiChecked: Boolean, position: Int){
     withContext(Dispatchers.IO){
        val dao = getDatabase(context).favoritesStore()
        if (multiChecked){
            for (row in entries){
                if (row.itemType == 3 && row.selected){
                    if(dao.search( row.name, row.uriString).isEmpty()) {
                        val favorite = FavoriteItem()
                        favorite.title = row.name
                        favorite.uri = row.uriString
                        dao.add(favorite)
                    }
                }
            }
        }else{
            if(dao.search(entries[position].name, entries[position].uriString).isEmpty()) {
                val favorite = FavoriteItem()
                favorite.title = entries[position].name
                favorite.uri = entries[position].uriString
                dao.add(favorite)
            }
        }
    }
}

/**
 * Follows the same steps as addSelectedToFavorites for the playlist table. The duplicate check
 * includes the playlist name, so the same track can sit in several playlists.
 */
suspend fun addSelectedToPlaylist(context: Context, entries: ArrayList<RowEntry>, playlist: String, multiChecked: Boolean, position: Int){
     withContext(Dispatchers.IO){
        val dao = getDatabase(context).playlistDao()
        if (multiChecked){
            for (row in entries){
                if (row.itemType == 3 && row.selected){
                    if(dao.search(playlist, row.name, row.uriString).isEmpty()) {
                        val entry = PlaylistEntry()
                        entry.playlist = playlist
                        entry.name = row.name
                        entry.uri = row.uriString
                        dao.insert(entry)
                    }
                }
            }
        }else{
            if(dao.search(playlist, entries[position].name, entries[position].uriString).isEmpty()) {
                val entry = PlaylistEntry()
                entry.playlist = playlist
                entry.name = entries[position].name
                entry.uri = entries[position].uriString
                dao.insert(entry)
            }
        }
    }
}

/**
 * Returns how many rows were inserted. In multi mode size counts only new inserts: three selected
 * tracks, one of them already queued, give 2. In single mode size stays 1 when the row at selIndex
 * was added and becomes 0 when it was already present.
 */
suspend fun addToQueue(context: Context, rowList: ArrayList<RowEntry>, multiChecked: Boolean, selIndex: Int): Int {
    return withContext(Dispatchers.IO){
        var size = 1
        val db = getDatabase(context)
        val dao = db.queueDao()
        if (multiChecked){
            size = 0
            for (row in rowList){
                if (row.selected){
                    // Selected rows of any other itemType are skipped and not counted.
                    if (row.itemType == 3){
                        if(dao.search(row.name, row.uriString).isEmpty()) {
                            val item = QueueListItem()
                            item.name = row.name
                            item.uri = row.uriString
                            dao.add(item)
                            size++
                        }
                    }
                }
            }
        }else{
            // Copies the chosen row into a new RowEntry with itemType 3, so the single path never
            // looks at the source row's type.
            val row = RowEntry(3, rowList[selIndex].name, rowList[selIndex].uriString, 0, true)
            if(dao.search(row.name, row.uriString).isEmpty()) {
                val item = QueueListItem()
                item.name = row.name
                item.uri = row.uriString
                dao.add(item)
            }else{
                size = 0
            }
        }
        size
    }
}

fun getAlbumArtUri(context: Context, album: String): Uri? {
    val projection = arrayOf(
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.ALBUM
    )
    val selection = "${MediaStore.Audio.Media.ALBUM}=?"
    val selectionArgs = arrayOf(album)
    val queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    context.contentResolver.query(queryUri, projection, selection, selectionArgs, null)
        ?.use { cursor ->
            if (cursor.count > 0 && cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))
                val artworkUri = Uri.parse("content://media/external/audio/albumart")
                // Returning from inside use closes the cursor before the function exits.
                return ContentUris.withAppendedId(artworkUri, id)
            }
        }

    return null
}

fun getTrackInfo(context: Context, uriString: String): Triple<Uri?, String?, String?>{
    if(!uriString.startsWith("content://")){
        return Triple(null, null, null)
    }
    var albumId: Long? = null
    var albumName: String? = null
    var title: String? = null
    try {
        val uri = Uri.parse(uriString)

        val projection = arrayOf(
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.TITLE
        )
        // Query the content resolver to find the album_id, album name and title
        context.contentResolver.query(uri, projection, null, null, null)
            ?.use { cursor ->
                if (cursor.count > 0 && cursor.moveToFirst()) {
                    albumId = cursor.getLong(
                        cursor.getColumnIndexOrThrow(
                            MediaStore.Audio.Media.ALBUM_ID
                        )
                    )
                    albumName =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM))
                    title =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
                }
            }
    } catch (e: SecurityException) {
    } catch (e: IllegalArgumentException){

    }
    // If no row was read, the early return drops any values gathered and yields three nulls.
    // Otherwise the albumart uri comes from albumId, while albumName and title may still be null
    // if their columns were null.
    val coverArtUri = if (albumId != null) {
        ContentUris.withAppendedId(
            Uri.parse("content://media/external/audio/albumart"),
            albumId
        )
    } else {
        return Triple(null, null, null)
    }

    return Triple(coverArtUri, albumName, title)
}

/** The same database for callers that write context.getDatabase(). */
@JvmName("getDatabaseOf")
fun Context.getDatabase(): MusicDatabase = getDatabase(this)

/**
 * On the first call, builds musicdatabase.db with the 4 to 5 and 5 to 6 migrations and caches it
 * in database. Later calls return the cached instance and do not use the context passed in.
 */
fun getDatabase(context: Context): MusicDatabase {
    return database ?: run {
        val instance = Room.databaseBuilder(
            context,
            MusicDatabase::class.java,
            "musicdatabase.db"
        ).addMigrations(MIGRATION_4_5).addMigrations(MIGRATION_5_6)
            .build()

        database = instance
        instance
    }
}

/**
 * Rebuilds each of the five tables in the same way. It creates a copy whose name ends in 2, copies
 * the rows if the old table has any, drops the old table and renames the copy. Each table then
 * ends with the columns declared here. INSERT ... SELECT * needs the old table to have the same
 * column count and order as the new one.
 */
private val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        val create1 = "CREATE TABLE " + "queue2" + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "name TEXT NOT NULL," +
                "uri TEXT NOT NULL);"
        val create2 = "CREATE TABLE " + "favorites2" + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "name TEXT NOT NULL," +
                "uri TEXT NOT NULL);"
        val create3 = "CREATE TABLE " + "playlists2" + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "playlist TEXT NOT NULL," +
                "name TEXT NOT NULL," +
                "uri TEXT NOT NULL);"
        val create4 = "CREATE TABLE " + "recents2" + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "name TEXT NOT NULL," +
                "uri TEXT NOT NULL," +
                "seek INTEGER NOT NULL);"
        val create5 = "CREATE TABLE " + "musicfolders2" + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "foldername TEXT NOT NULL," +
                "path TEXT NOT NULL);"

        var queueTable = "queue"
        var empty = true
        // A null cursor is treated as an empty table, and then no rows are copied.
        if (db.query("SELECT * FROM $queueTable;")?.use { it.count <= 0 } ?: true) {
            empty = true
        }else{
            empty = false
        }
        db.execSQL(create1)
        if (!empty) {
            db.execSQL("INSERT INTO queue2 SELECT * FROM queue;")
        }
        // Dropping the old table first frees its name, so the ALTER can give that name to the
        // copy.
        db.execSQL("DROP TABLE IF EXISTS $queueTable;")
        db.execSQL("ALTER TABLE queue2 RENAME TO $queueTable;")

        queueTable = "favorites"
        if (db.query("SELECT * FROM $queueTable;")?.use { it.count <= 0 } ?: true) {
            empty = true
        }else{
            empty = false
        }
        db.execSQL(create2)
        if (!empty) {
            db.execSQL("INSERT INTO favorites2 SELECT * FROM favorites;")
        }
        db.execSQL("DROP TABLE  IF EXISTS $queueTable;")
        db.execSQL("ALTER TABLE favorites2 RENAME TO $queueTable;")

        queueTable = "playlists"
        if (db.query("SELECT * FROM $queueTable;")?.use { it.count <= 0 } ?: true) {
            empty = true
        }else{
            empty = false
        }
        db.execSQL(create3)
        if (!empty) {
            db.execSQL("INSERT INTO playlists2 SELECT * FROM playlists;")
        }
        db.execSQL("DROP TABLE  IF EXISTS $queueTable;")
        db.execSQL("ALTER TABLE playlists2 RENAME TO $queueTable;")

        queueTable = "recents"
        if (db.query("SELECT * FROM $queueTable;")?.use { it.count <= 0 } ?: true) {
            empty = true
        }else{
            empty = false
        }
        db.execSQL(create4)
        if (!empty) {
            db.execSQL("INSERT INTO recents2 SELECT * FROM recents;")
        }
        db.execSQL("DROP TABLE  IF EXISTS $queueTable;")
        db.execSQL("ALTER TABLE recents2 RENAME TO $queueTable;")

        queueTable = "musicfolders"
        if (db.query("SELECT * FROM $queueTable;")?.use { it.count <= 0 } ?: true) {
            empty = true
        }else{
            empty = false
        }
        db.execSQL(create5)
        if (!empty) {
            db.execSQL("INSERT INTO musicfolders2 SELECT * FROM musicfolders;")
        }
        db.execSQL("DROP TABLE  IF EXISTS $queueTable;")
        db.execSQL("ALTER TABLE musicfolders2 RENAME TO $queueTable;")
    }
}

/**
 * Version 6 drops the musicfolders table that the 4 to 5 step rebuilt.
 */
private val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        val queueTable = "musicfolders"
        db.execSQL("DROP TABLE  IF EXISTS $queueTable;")
    }
}

/**
 * Returns the playlist names in the order that playlistNames gives them.
 */
suspend fun getPlayLists(context: Context): ArrayList<String>{
    return withContext(Dispatchers.IO){
        val db = getDatabase(context)
        val dao = db.playlistDao()
        ArrayList(dao.playlistNames())
    }
}

/**
 * The position is 1-based. The first queue item whose uri equals current gives 1, and a uri that
 * is not in the queue gives 0, because indexOfFirst returns -1. Both values are passed as strings;
 * for example, the third of ten items gives "3" and "10".
 */
suspend fun Context.getQueuePositionAndSize(current: String): ProgressInfo {
    return withContext(Dispatchers.IO){
        val db = getDatabase(this@getQueuePositionAndSize)
        val dao = db.queueDao()
        val items = dao.getAll()
        val index = items.indexOfFirst { it.uri == current } + 1
        ProgressInfo(index.toString(), items.size.toString())
    }
}

suspend fun Context.isQueueEmpty(): Boolean{
    return withContext(Dispatchers.IO){
        val db = getDatabase(this@isQueueEmpty)
        val dao = db.queueDao()
        // The DAO count is converted to Int before the comparison.
        dao.count().toInt() <= 0
    }
}
/**
 * Deletes through removeByUri using only the entry's uri; its name is not passed.
 */
suspend fun removeSelectedFavorite( context: Context, entry: RowEntry){
     withContext(Dispatchers.IO){
        val dao = getDatabase(context).favoritesStore()
        dao.removeByUri(entry.uriString)
    }
}

/**
 * Reads every queue item, wraps each as a RowEntry of itemType 3 marked selected, shuffles them,
 * clears the table and adds them back through addToQueue in multi mode, in the shuffled order.
 * Items that share a name and uri end up as one row, because addToQueue searches before each
 * insert.
 */
suspend fun Context.shuffleQueue(){
     withContext(Dispatchers.IO){
        val db = getDatabase(this@shuffleQueue)
        val dao = db.queueDao()
        val rows = ArrayList<RowEntry>()
        val items = dao.getAll()
        for (item in items){
            rows.add(RowEntry(3, item.name, item.uri, 0, true))
        }
        Collections.shuffle(rows)
        // deleteAll must run before addToQueue; otherwise its duplicate search would find every
        // item still present and insert nothing.
        dao.deleteAll()
        if(rows.size > 0) {
            addToQueue(this@shuffleQueue, ArrayList(rows), true, 0)
        }
    }
}
