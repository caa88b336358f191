/*
 * Room access to the playlists table, where a playlist exists only as the rows that carry its
 * name. Names come from a DISTINCT query, and deleting a playlist deletes its rows.
 */
package playlist

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/** The playlists table: one row per entry, named by its playlist. */
@Dao
interface PlaylistDao {
    @Query("SELECT DISTINCT playlist FROM playlists ORDER BY playlist")
    fun playlistNames(): List<String>
    @Query("SELECT * FROM playlists WHERE playlist = :playlist ORDER BY _id")
    fun getPlaylistItems(playlist: String): List<PlaylistEntry>
    @Insert
    fun insert(entry: PlaylistEntry)
    /**
     * An empty list means no row has all three values.
     */
    @Query("SELECT * FROM playlists WHERE playlist = :playlist AND name = :name AND uri = :uri")
    fun search(playlist: String, name: String, uri: String): List<PlaylistEntry>
    /**
     * Removes the uri from every playlist at once.
     */
    @Query("DELETE FROM playlists WHERE uri = :uri")
    fun deleteByUri(uri: String)
    @Query("DELETE FROM playlists WHERE playlist = :playlist AND name = :name AND uri = :uri")
    fun deleteEntry(playlist: String, name: String, uri: String)
    @Query("DELETE FROM playlists WHERE playlist = :playlist")
    fun deletePlaylist(playlist: String)
}
