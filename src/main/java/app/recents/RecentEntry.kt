package app.recents

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** An entry played lately: table recents(_id, name, uri, seek). */
@Entity(tableName = "recents")
class RecentEntry {
    /**
     * With autoGenerate, inserting with id 0 lets Room assign the next _id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Int = 0
    var name: String = ""
    var uri: String = ""
    /**
     * The Kotlin name differs from the column, so queries must use "seek".
     */
    @ColumnInfo(name = "seek")
    var position: Int = 0
}
