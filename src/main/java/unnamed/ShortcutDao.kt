package unnamed

interface ShortcutDao {

	fun insert(info: SavedShortcut)

	fun update(info: SavedShortcut)

	fun deleteByIds(vararg ids: Int)

	fun removeByIds(ids: List<Int>)

	fun save(info: SavedShortcut)

	fun updateAll(infos: List<SavedShortcut>)

	val all: List<SavedShortcut>

	fun getAllEntries(): List<SavedShortcut>

	fun getById(id: Int): SavedShortcut

	fun findIdByKey(shortcutKey: Long): Int?

	fun findSubItems(packageName: String, userId: Long): List<ShortcutInfoImpl>

	fun clearAll()

	fun findByComponent(packageName: String, className: String, userId: Long): List<SavedShortcut>

	fun findAllByComponent(packageName: String, className: String, userId: Long): List<SavedShortcut>

	fun findIdByPackage(packageName: String?, userId: Long): Int?

	fun findIdsByPackage(packageName: String?, userId: Long): IntArray

	fun findIdByComponent(packageName: String?, className: String?, position: Long): Int?

	fun findShortcut(packageName: String, className: String, userId: Long): SavedShortcut?

	fun deleteById(id: Int)

	fun getIdsByFolder(folderId: Int): MutableList<Int>

	fun getByUser(userId: Long): MutableList<SavedShortcut>

	fun getAllShortcuts(): MutableList<ShortcutInfoImpl>

	fun insertUsageRecords(usageItemInfoArray: List<UsageTracker.UsageItemInfo>) {
		// check throws IllegalStateException at the first entry outside row 2. Entries before it
		// are already written, and this method does not undo them.
		for (usageItemInfo in usageItemInfoArray) {
			val location = usageItemInfo.item.location
			// only locations in row 2 are expected here
			check(location.row == 2)
			// The location's column is passed as the id argument.
			updatePosition(location.column, usageItemInfo.position)
		}
	}

	fun updateLabel(id: Int, label: String)

	fun updatePosition(id: Int, position: Int)

	fun getLabels(): List<IdLabel>

	class IdLabel(val id: Int, val label: String)
}
