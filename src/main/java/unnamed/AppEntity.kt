/*
 * Room entity for one row of the App table, with a unique index on package_name, class_name and
 * user, so each component has at most one row per user. A uid of 0 lets Room generate the key on
 * insert. Fields without ColumnInfo, such as rank, icon and label, are stored under their own
 * field names. The three lateinit fields must be assigned before they are read.
 */
package unnamed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Keeps track of per-app data
 */
@Entity(tableName = "App", indices = [Index(value = ["package_name", "class_name", "user"], name = "app_entity_pcu_index", unique = true)])
class AppEntity(
	@PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var uid: Int = 0,
	
	@ColumnInfo(name = "package_name") val packageName: String,
	
	@ColumnInfo(name = "class_name") val className: String,
	
	@ColumnInfo(name = "user") val userSerial: Long,
	
	@ColumnInfo(name = "flags") var flags: Int,
	
	@ColumnInfo(name = "icon_color") var iconColor: Int = 0,
	
	@ColumnInfo(name = "version_code") val versionCode: Long,
	
	@ColumnInfo(name = "install_date") var installTime: Long,
	
	@ColumnInfo(name = "added_to_db_date") var addedTime: Long,
	
	@ColumnInfo(name = "last_updated_date") var lastUpdatedTime: Long,
	
	@ColumnInfo(name = "categories") var category: Int = 0,
	
	@ColumnInfo(name = "store_cat") var storeCategory: Int,
	
	@ColumnInfo(name = "usage") val usage: Int = 0,
	
	val rank: Long
) {
	/**
	 * Reading this before it is assigned throws UninitializedPropertyAccessException, as it does
	 * for label and normalizedLabel.
	 */
	@field:androidx.annotation.NonNull
	lateinit var icon: ByteArray
	
	@field:androidx.annotation.NonNull
	lateinit var label: String
	
	/**
	 * Stored in the normalized_label column, while label has a column of its own.
	 */
	@ColumnInfo(name = "normalized_label") @field:androidx.annotation.NonNull
	lateinit var normalizedLabel: String
}
