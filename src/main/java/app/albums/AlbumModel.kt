/*
 * Builds cold flows of list rows from the device's external audio MediaStore: one lists each
 * distinct music album name, the other lists a header and then the tracks of a single album. Both
 * query through the given Context's content resolver, wrap each row in a RowEntryHolder, and stop
 * walking the cursor once the passed scope is no longer active. Header rows use rowType 0, album
 * rows 2 and track rows 3.
 */
package app.albums

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import app.audio.RowEntry
import app.audio.RowEntryHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive

class AlbumModel {

    // Emits a header row for the album, then one row per track of that album.
    suspend fun publishAlbumContentsFlow(
        albumName: String,
        context: Context,
        scope: CoroutineScope
    ): Flow<RowEntryHolder> = flow {
        // The header is emitted before querying, so it appears even when no track matches or the
        // query returns null.
        emit(
            RowEntryHolder(
                RowEntry(
                    rowType = 0,
                    rowTitle = albumName,
                    rowUri = ""
                )
            )
        )
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM
        )
        val sortOrder = "${MediaStore.Audio.Media.ALBUM} ASC"
        // The album name is bound as a selection argument, so quotes in a name cannot break the
        // WHERE clause; use closes the cursor even when collection stops early.
        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            "${MediaStore.Audio.Media.ALBUM}=?",
            arrayOf(albumName),
            sortOrder
        )?.use { cursor ->
            if (cursor.count > 0 && cursor.moveToFirst()) {
                // Because this is a do-while, the first track is always emitted before the scope
                // is checked.
                do {
                    val mediaId =
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                    val title =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
                    // Appends the row id to the audio collection URI, e.g. id 42 gives that URI
                    // ending in /42.
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        mediaId
                    )
                    // Track rows start out with selected set to true.
                    emit(
                        RowEntryHolder(
                            RowEntry(
                                rowType = 3,
                                rowTitle = title,
                                rowUri = uri.toString(),
                                selected = true
                            )
                        )
                    )
                } while (scope.isActive && cursor.moveToNext())
            }
        }
    }

    // Emits one row per distinct album name.
    suspend fun publishFlow(
        context: Context,
        scope: CoroutineScope
    ): Flow<RowEntryHolder> = flow {
        // Define a projection that specifies the columns from the table we want.
        val projection = arrayOf(
            MediaStore.Audio.Media.ALBUM
        )
        // Show only music.
        val selection = "${MediaStore.Audio.Media.IS_MUSIC}!= 0"
        // Default sort order.
        val sortOrder = "${MediaStore.Audio.Media.ALBUM} ASC"

        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            // The default location for external storage on the device.
            projection, // The columns to return.
            selection, // The WHERE clause.
            null, // The values for the WHERE clause.
            sortOrder
        ) // The sort order for the returned rows.
            ?.use { cursor ->
                if (cursor.count > 0 && cursor.moveToFirst()) {
                    // Acts as a seen-set, so album names A, A, B emit only A and B, whatever their
                    // order in the cursor.
                    val checkedAlbums = HashMap<String, Boolean>()
                    do {
                        // A null album hits continue, which in a do-while jumps to moveToNext and
                        // skips the row.
                        val album =
                            cursor.getString(
                                cursor.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.ALBUM
                                )
                            ) ?: continue
                        if (checkedAlbums[album] == null) {
                            checkedAlbums[album] = true
                            emit(
                                RowEntryHolder(
                                    RowEntry(
                                        rowType = 2,
                                        rowTitle = album,
                                        rowUri = ""
                                    )
                                )
                            )
                            // The scope is checked only after an emit, so runs of duplicate rows
                            // are skipped without this check.
                            if (!scope.isActive) break
                        } else continue
                    } while (cursor.moveToNext())
                }
            }
    }
}
