/*
 * Room access to the queue table. It reads the whole queue in insertion order (by _id), as a list
 * or as a cursor, and looks up or deletes rows by uri alone or by name and uri.
 */
package app.recents

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import app.weblink.QueueListItem

/** The play queue, table queue, in the order the entries were added. */
@Dao
interface QueueDao {
    @Query("SELECT * FROM queue ORDER BY _id")
    fun getAll(): List<QueueListItem>

    @Query("SELECT * FROM queue ORDER BY _id")
    fun getQueueCursor(): Cursor

    /**
     * Returns every row matching both fields, or an empty list when none match.
     */
    @Query("SELECT * FROM queue WHERE name = :name AND uri = :uri")
    fun search(name: String, uri: String): List<QueueListItem>

    @Query("SELECT COUNT(*) FROM queue")
    fun count(): Long

    @Insert
    fun add(item: QueueListItem)

    /**
     * Removes every row with this uri, whatever its name. deleteEntry below needs the name as
     * well.
     */
    @Query("DELETE FROM queue WHERE uri = :uri")
    fun deleteByUri(uri: String)

    @Query("DELETE FROM queue WHERE name = :name AND uri = :uri")
    fun deleteEntry(name: String, uri: String)

    @Query("DELETE FROM queue")
    fun deleteAll()
}
