/*
 * Room data access for the Shortcut table: inserts, updates, deletes and lookups by id, package,
 * component, user and shortcut id. Some queries map selected columns onto ShortcutInfoImpl through
 * aliases, and insertUsageRecords applies many usage updates inside a single transaction.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface ShortcutDao {

	/**
	 * On a primary key clash the existing row is replaced. save below has the same annotation and
	 * behaves the same.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insert(info: SavedShortcut)

	@Update
	fun update(info: SavedShortcut)

	/**
	 * Same statement as removeByIds; this one takes a vararg of ids, the other a List.
	 */
	@Query("DELETE FROM Shortcut WHERE id IN (:ids)")
	fun deleteByIds(vararg ids: Int)

	@Query("DELETE FROM Shortcut WHERE id IN (:ids)")
	fun removeByIds(ids: List<Int>)

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun save(info: SavedShortcut)

	/**
	 * Has no conflict strategy, so Room uses ABORT and a duplicate id fails the insert.
	 */
	@Insert
	fun insertAll(infos: List<SavedShortcut>)

	@Update
	fun updateAll(infos: List<SavedShortcut>)

	/**
	 * Unordered, unlike getAllEntries, which sorts by id.
	 */
	@get:Query("SELECT * FROM Shortcut")
	val all: List<SavedShortcut>

	@Query("SELECT * FROM Shortcut ORDER BY id")
	fun getAllEntries(): List<SavedShortcut>

	@Query("SELECT * FROM Shortcut WHERE id = :id")
	fun getById(id: Int): SavedShortcut?

	@Query("SELECT id FROM Shortcut WHERE time_stamp = :shortcutKey")
	fun findIdByKey(shortcutKey: Long): Int?

	@Query("SELECT id AS sequence, shortcut_id AS shortcutId, user AS userId, package_name AS packageName, time_stamp AS timestamp, flags FROM Shortcut WHERE type = 0 AND package_name = :packageName AND user = :userId")
	fun findSubItems(packageName: String, userId: Long): List<ShortcutInfoImpl>

	@Query("DELETE FROM Shortcut")
	fun clearAll()

	/**
	 * Same query as findAllByComponent; both return every matching row.
	 */
	@Query("SELECT * FROM Shortcut WHERE package_name = :packageName AND class_name = :className AND user = :userId")
	fun findByComponent(packageName: String, className: String, userId: Long): List<SavedShortcut>

	@Query("SELECT * FROM Shortcut WHERE package_name = :packageName AND class_name = :className AND user = :userId")
	fun findAllByComponent(packageName: String, className: String, userId: Long): List<SavedShortcut>

	/**
	 * Returns the first matching id, or null when the package has no rows for that user.
	 */
	@Query("SELECT id FROM Shortcut WHERE package_name = :packageName AND user = :userId LIMIT 1")
	fun findIdByPackage(packageName: String?, userId: Long): Int?

	@Query("SELECT id FROM Shortcut WHERE package_name = :packageName AND user = :userId")
	fun findIdsByPackage(packageName: String?, userId: Long): IntArray

	/**
	 * Passing a null className skips the class check, so any class in the package can match the
	 * given time_stamp.
	 */
	@Query("SELECT id FROM Shortcut WHERE package_name = :packageName AND (:className IS NULL OR class_name = :className) AND time_stamp = :position")
	fun findIdByComponent(packageName: String?, className: String?, position: Long): Int?

	@Query("SELECT * FROM Shortcut WHERE package_name = :packageName AND shortcut_id = :shortcutId AND user = :userId LIMIT 1")
	fun findShortcut(packageName: String, shortcutId: String, userId: Long): SavedShortcut?

	@Query("DELETE FROM Shortcut WHERE id = :id")
	fun deleteById(id: Int)

	/**
	 * The folderId parameter is matched against the type column.
	 */
	@Query("SELECT id FROM Shortcut WHERE type = :folderId")
	fun getIdsByFolder(folderId: Int): MutableList<Int>

	@Query("SELECT * FROM Shortcut WHERE user = :userId")
	fun getByUser(userId: Long): MutableList<SavedShortcut>

	/**
	 * The aliases rename columns to ShortcutInfoImpl properties; only rows with type 0 are
	 * returned, as in findSubItems.
	 */
	@Query("SELECT id AS sequence, shortcut_id AS shortcutId, user AS userId, package_name AS packageName, time_stamp AS timestamp, flags FROM Shortcut WHERE type = 0")
	fun getAllShortcuts(): MutableList<ShortcutInfoImpl>

	/**
	 * All updatePosition calls commit together; a failed check throws IllegalStateException and
	 * rolls back every update made so far.
	 */
	@Transaction
	fun insertUsageRecords(usageItemInfoArray: List<UsageTracker.UsageItemInfo>) {
		for (usageItemInfo in usageItemInfoArray) {
			val location = usageItemInfo.item.info
			// only locations in row 2 are expected here
			check(location.row == 2)
			// The location's column is used as the Shortcut id, and the record's position is
			// written to that row's usage column.
			updatePosition(location.column, usageItemInfo.position)
		}
	}

	@Query("UPDATE Shortcut SET label = :label WHERE id = :id")
	fun updateLabel(id: Int, label: String)

	@Query("UPDATE Shortcut SET usage = :position WHERE id = :id")
	fun updatePosition(id: Int, position: Int)

	@Query("SELECT id, label FROM Shortcut")
	fun getLabels(): List<IdLabel>

	/**
	 * Row type for getLabels, filled from the id and label columns.
	 */
	class IdLabel(val id: Int, val label: String)
}
