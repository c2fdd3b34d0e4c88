package unnamed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row of table Widget: one app widget placed in the launcher, with its height in grid cells.
 */
@Entity(tableName = "Widget")
class WidgetEntity(
    @PrimaryKey(autoGenerate = true) var id: Int,
    @ColumnInfo(name = "package_name") val packageName: String,
    @ColumnInfo(name = "class_name") val className: String,
    @ColumnInfo(name = "user") val userId: Long,
    @ColumnInfo(name = "time_stamp") val key: Long,
    @ColumnInfo(name = "widget_id") val widgetId: Int,
    val label: String,
    @ColumnInfo(name = "normalized_label") val normalizedLabel: String,
    val width: Int,
    var height: Int,
    val alignment: Int,
    val flags: Int
)
