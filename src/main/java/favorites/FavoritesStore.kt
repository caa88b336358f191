/*
 * Room DAO for the favorites table: it lists rows in id order, clears them, inserts one, deletes
 * by uri, and searches or rewrites uris by LIKE pattern.
 */
package favorites

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface FavoritesStore {
    @Query(value = "SELECT * FROM favorites ORDER BY _id")
    fun getItems(): List<FavoriteItem>

    @Query(value = "DELETE FROM favorites")
    fun clear()

    /**
     * Binds one string, so only rows whose uri equals it exactly are deleted.
     */
    @Query(value = "DELETE FROM favorites where uri IN (:uri)")
    fun removeByUri(uri: String)

    /**
     * LIKE treats % and _ in either argument as wildcards.
     */
    @Query(value = "SELECT * FROM favorites where name LIKE :title AND uri LIKE :uri")
    fun search(title: String, uri: String): List<FavoriteItem>

    @Query(value = "UPDATE favorites SET uri = :newUri WHERE uri LIKE :oldUri")
    fun replaceUri(oldUri: String, newUri: String)

    @Insert
    fun add(item: FavoriteItem)
}
