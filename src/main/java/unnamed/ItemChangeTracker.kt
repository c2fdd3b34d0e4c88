/*
 * Collects item additions, updates and removals, then publishes them together in one dispatch. Add
 * and remove calls write to the save system immediately and record the affected item. Update
 * entries are queued as ChangeEntry objects, and their bindings are applied only when
 * dispatchChanges runs. A changed flag decides whether the sorted item cache is cleared before the
 * feed manager receives the three lists and a task action is posted.
 */
package unnamed

import dralalio.launcher.core.SaveSystemModel
import dralalio.launcher.savesystem.ItemInfoRepository
import dralalio.launcher.savesystem.sql.PackedCoordinate

class ItemChangeTracker(private val level: SaveSystemModel) {

    /**
     * Set by every add and remove call, but by an update entry only when markChanged is true; it
     * gates clearing the sorted item cache.
     */
    private var changed = false

    private val entries = ArrayList<ChangeEntry>()
    private val addedItems = ArrayList<ItemInfo>()
    private val updatedItems = ArrayList<ItemInfo>()
    private val removedItems = ArrayList<ItemInfo>()

    private val saveSystem: ItemInfoRepository = level.saveSystem

    /**
     * Pairs an item with an entity whose data is bound into it later. Each subclass throws
     * IllegalArgumentException at construction if the two ids differ.
     */
    abstract class ChangeEntry {
        abstract fun applyChange()
        abstract fun getInfo(): ItemInfo
    }

    class AppChange(private val appInfo: AppItemInfo, private val appEntity: AppInfo2) : ChangeEntry() {
        init {
            if (appInfo.info.id != appEntity.uid) {
                throw IllegalArgumentException("id doesn't match: ${appInfo.info.id} vs ${appEntity.uid}")
            }
        }

        /**
         * Wraps the entity in AppInfo2, so the init id check compares against the wrapper's uid.
         */
        constructor(appInfo: AppItemInfo, appEntity: AppEntity) : this(appInfo, AppInfo2(appEntity))

        override fun getInfo() = appInfo
        override fun applyChange() {
           appInfo.bindAppEntity(appEntity)
        }
    }

    class WidgetChange(private val widgetInfo: WidgetItem, private val widgetEntity: WidgetEntity) : ChangeEntry() {
        init {
            if (widgetInfo.info.id != widgetEntity.id) {
                throw IllegalArgumentException("id doesn't match: ${widgetInfo.info.id} vs ${widgetEntity.id}")
            }
        }

        override fun getInfo() = widgetInfo
        override fun applyChange() {
            widgetInfo.bindWidgetEntity(widgetEntity)
        }
    }

    class ShortcutChange(private val shortcutInfo: ShortcutInfo2, private val shortcutEntity: SavedShortcut) : ChangeEntry() {
        init {
            if (shortcutInfo.info.id != shortcutEntity.id) {
                throw IllegalArgumentException("id doesn't match: ${shortcutInfo.info.id} vs ${shortcutEntity.id}")
            }
        }

        override fun getInfo() = shortcutInfo
        override fun applyChange() {
           shortcutInfo.bind(shortcutEntity)
        }
    }

    fun addItemInfo(itemInfo: ItemInfo) {
        itemInfo.requireId()
        saveSystem.addItemInfo(itemInfo)
        addedItems += itemInfo
        changed = true
    }

    fun addChangeEntry(entry: ChangeEntry, markChanged: Boolean) {
        entries += entry
        // The item is listed as updated even when markChanged is false, so it still reaches the
        // feed manager.
        updatedItems += entry.getInfo()
        if (!changed && markChanged) {
            changed = true
        }
    }

    fun removeItemInfo(infoId: PackedCoordinate) {
        // The item is fetched before removal so it can be reported; an id with no stored item is
        // still removed but not listed.
        saveSystem.fetchItemInfo(infoId)?.let { removedItems += it }
        saveSystem.removeItemInfo(infoId)
        changed = true
    }

    fun removeItemInfos(infoIdList: List<PackedCoordinate>) {
        removedItems += saveSystem.getItemInfos(infoIdList)
        saveSystem.removeItemInfos(infoIdList)
        changed = true
    }

    fun dispatchChanges() {
        DebugLog.log("Item info changed." +
                " Added: $addedItems" +
                " Updated: $updatedItems" +
                " Removed: $removedItems")

        // Every entry also adds to updatedItems, so returning here means no entries are pending
        // either.
        if (addedItems.isEmpty() && updatedItems.isEmpty() && removedItems.isEmpty()) return

        entries.forEach { it.applyChange() }
        if (changed) {
            level.saveSystem.clearSortedItemCache()
        }
        level.feedManager.dispatchItemChanges(addedItems, updatedItems, removedItems)
        level.tasks.postAction(44)
    }
}
