/*
 * A Room row in the playlists table; inserting one with id 0 lets Room generate the _id.
 */
package playlist

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
class PlaylistEntry {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Int = 0
    var playlist: String = ""
    var name: String = ""
    var uri: String = ""
    val uriString: String get() = uri
}
