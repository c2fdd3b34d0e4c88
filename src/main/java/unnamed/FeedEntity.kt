package unnamed

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * A row of table Feed: the item (item_id, item_type) at item_index of feed (id, type).
 */
@Entity(tableName = "Feed", primaryKeys = ["id", "type", "item_index"])
class FeedEntity(
    @ColumnInfo(name = "id") val section: Int,
    val type: Int,
    @ColumnInfo(name = "item_id") val id: Int,
    @ColumnInfo(name = "item_type") val itemType: Int,
    @ColumnInfo(name = "item_index") val index: Int
)
