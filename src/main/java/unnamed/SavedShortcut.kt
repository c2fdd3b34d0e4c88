/*
 * Room maps the constructor parameters to columns, most under other names, such as source in
 * column type, and the body properties are columns too, set after the object is built.
 */
package unnamed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row of table Shortcut. type (source) is 0 for a system shortcut, 1 for a legacy intent
 * shortcut and 2 for a Sesame shortcut. While flag 0x80 (0x40) is set, original_label
 * (original_icon) holds the label (icon) that the custom one replaced.
 */
@Entity(tableName = "Shortcut")
class SavedShortcut(
    @PrimaryKey(autoGenerate = true) var id: Int,
    @ColumnInfo(name = "package_name") val packageName: String,
    @ColumnInfo(name = "class_name") val className: String?,
    @ColumnInfo(name = "user") val userId: Long,
    @ColumnInfo(name = "shortcut_id") var shortcutId: String,
    @ColumnInfo(name = "launch_intents") var launchIntent: String,
    var categories: String,
    var label: String,
    @ColumnInfo(name = "normalized_label") var normalizedLabel: String,
    var flags: Int,
    @ColumnInfo(name = "icon") var iconData: ByteArray?,
    @ColumnInfo(name = "icon_color") var iconHash: Int,
    @ColumnInfo(name = "time_stamp") val timestamp: Long,
    @ColumnInfo(name = "type") val source: Int,
    @ColumnInfo(name = "fallback_app_id") val dbDesktopPosition: Int,
    @ColumnInfo(name = "app_id") var dbSecondaryPosition: Int,
    @ColumnInfo(name = "icon_res") val customIconUri: String?,
    @ColumnInfo(name = "long_label") val secondaryLabel: String? = null,
    @ColumnInfo(name = "rank") val rankHint: Int = 0
) {
    /**
     * These three start empty in every new object; Room fills them from the row when reading.
     */
    @ColumnInfo(name = "original_label")
    var originalLabel: String? = null

    @ColumnInfo(name = "original_icon")
    var originalIconData: ByteArray? = null

    /**
     * Unlike the two nullable original columns, this one holds 0 when nothing is set.
     */
    @ColumnInfo(name = "original_icon_color")
    var originalIconHash: Int = 0

    var usage: Int = 0

    /** The insert time, by which a new row's id is read back. */
    val key: Long
        get() = timestamp
}
