/*
 * Room access to the recents table, read in _id order. insert, update and delete work on whole
 * entities; the two bulk deletes match on uri alone or on name and uri.
 */
package app.recents

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/** The recents table, oldest entry first. */
@Dao
interface RecentDao {
    @Query("SELECT * FROM recents ORDER BY _id")
    fun getAll(): List<RecentEntry>

    @Query("SELECT * FROM recents WHERE name = :name AND uri = :uri")
    fun find(name: String, uri: String): List<RecentEntry>

    @Insert
    fun insert(entry: RecentEntry)

    /**
     * update and delete match on the _id primary key, so the entry must carry the id of a stored
     * row, as entries returned by find do.
     */
    @Update
    fun update(entry: RecentEntry)

    @Delete
    fun delete(entry: RecentEntry)

    @Query("DELETE FROM recents WHERE uri = :uri")
    fun deleteByUri(uri: String)

    @Query("DELETE FROM recents WHERE name = :name AND uri = :uri")
    fun deleteEntry(name: String, uri: String)
}
