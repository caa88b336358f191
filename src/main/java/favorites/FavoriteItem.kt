/*
 * Room row for one favorite: a generated key, a title and a uri.
 */
package favorites

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
class FavoriteItem {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Int = 0
    /**
     * Stored in column name, which the store's search query matches against.
     */
    @ColumnInfo(name = "name")
    var title: String = ""
    var uri: String = ""
}
