package app.weblink

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A stored row of the play queue: table queue(_id, name, uri). */
@Entity(tableName = "queue")
class QueueListItem {
    /**
     * With autoGenerate, an id left at 0 gets a new key from Room on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Int = 0
    var name: String = ""
    var uri: String = ""
}
