/*
 * Stand-in for Android's media store (the "media" content provider), which Robolectric does not have.
 * It serves audio and image rows built from the files in one folder: an audio file's title is its
 * name without the extension and its album is the name of the folder that holds it. Queries run on
 * an in-memory SQLite table, so any projection, selection and sort order the app sends work.
 * Register it with MediaStoreStub.register(folder) before the app queries the media store.
 */
package stubs.mediastore

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStub : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, album TEXT, album_id INTEGER, " +
                "artist TEXT, is_music INTEGER, duration INTEGER, _data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT)")
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT)")
        val files = folder?.walkTopDown()?.filter { it.isFile }?.sortedBy { it.path }?.toList().orEmpty()
        val albums = mutableListOf<String>()
        for (file in files) {
            val ext = file.extension.lowercase()
            val values = ContentValues().apply {
                put("title", file.nameWithoutExtension)
                put("_data", file.absolutePath)
                put("_display_name", file.name)
                put("_size", file.length())
            }
            when (ext) {
                in audioTypes -> {
                    val album = file.parentFile?.name ?: ""
                    if (album !in albums) albums.add(album)
                    values.put("album", album)
                    values.put("album_id", albums.indexOf(album) + 1L)
                    // Artist is always "<unknown>" and duration 0, where the media store reads
                    // both from the file.
                    values.put("artist", "<unknown>")
                    values.put("is_music", 1)
                    values.put("duration", 0)
                    values.put("mime_type", "audio/$ext")
                    db.insert("audio", null, values)
                }
                in imageTypes -> {
                    values.put("mime_type", "image/$ext")
                    db.insert("images", null, values)
                }
            }
        }
        return true
    }

    /** The table a uri names and, for a single row's uri, its id. */
    private fun target(uri: Uri): Pair<String, Long?> {
        val segments = uri.pathSegments
        val table = when {
            "audio" in segments && "albumart" !in segments -> "audio"
            "images" in segments -> "images"
            else -> throw IllegalArgumentException("Unknown uri $uri")
        }
        return table to segments.last().toLongOrNull()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // As on a phone, reading the media store takes the storage permission.
        val permission = context!!.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permission != PackageManager.PERMISSION_GRANTED)
            throw SecurityException("Permission Denial: reading the media store requires READ_EXTERNAL_STORAGE")
        val (table, id) = target(uri)
        val where = listOfNotNull(selection?.takeIf { it.isNotBlank() }?.let { "($it)" }, id?.let { "_id = ?" })
        val args = selectionArgs.orEmpty().toList() + listOfNotNull(id?.toString())
        return db.query(table, projection, where.joinToString(" AND ").ifEmpty { null },
                args.toTypedArray(), null, null, sortOrder)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        val path = if ("albumart" in segments) {
            db.rawQuery("SELECT _data FROM audio WHERE album_id = ? LIMIT 1", arrayOf(segments.last()))
        } else {
            val (table, id) = target(uri)
            db.rawQuery("SELECT _data FROM $table WHERE _id = ?", arrayOf(id.toString()))
        }.use { if (it.moveToFirst()) it.getString(0) else null } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * This always gives null, where the media store answers a MIME type for its uris.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * Insert, delete and update change nothing here and give null or 0, where the media store
     * writes its rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        private val audioTypes = setOf("mp3", "ogg", "wav", "m4a", "flac", "aac")
        private val imageTypes = setOf("png", "jpg", "jpeg", "webp")
        private var folder: File? = null
        private lateinit var store: MediaStoreStub

        /** Serves the files below [folder] as the media store of the running Robolectric app. */
        fun register(folder: File) {
            this.folder = folder
            store = Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
        }

        /** The content uri of the audio row whose title is [title]. */
        fun audioUri(title: String): Uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                DatabaseUtils.longForQuery(store.db, "SELECT _id FROM audio WHERE title = ?", arrayOf(title)))
    }
}
