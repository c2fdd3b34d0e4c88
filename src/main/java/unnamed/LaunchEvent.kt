package unnamed

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import dralalio.launcher.savesystem.sql.PackedCoordinate

/**
 * A row of table Oc: one launch of an item at the time date (ms).
 */
@Entity(tableName = "Oc")
class LaunchEvent(
    @PrimaryKey val date: Long,
    @Embedded(prefix = "item_") val item: PackedCoordinate,
    val flags: Int
)
