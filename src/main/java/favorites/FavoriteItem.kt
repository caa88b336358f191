package favorites

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class FavoriteItem {
    /**
     * With autoGenerate, an id of 0 lets Room assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    var title: String = ""
    /**
     * Stored as text and parsed back with Uri.parse when favorites are listed.
     */
    var uri: String = ""
}
