/*
 * Keeps the launcher's app, shortcut and widget items in memory, built from a LauncherSnapshot
 * when the repository is created and again on each load call. Apps sit in an array indexed by id,
 * so a free slot is null; shortcuts are a list kept sorted by id; widgets are an unsorted list. A
 * PackedCoordinate picks the store by row (0 app, 1 widget, 2 shortcut) and the item by column,
 * its id. Most public methods are synchronized on the repository, and getters hand back copies of
 * the lists.
 */
package dralalio.launcher.savesystem

import android.annotation.SuppressLint

import dralalio.launcher.core.LauncherModel
import dralalio.launcher.core.LauncherSnapshot
import dralalio.launcher.savesystem.sql.PackedCoordinate
import dralalio.launcher.util.BinarySearchUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.logError

import unnamed.AppItemInfo
import unnamed.ItemInfo
import unnamed.ShortcutInfo2
import unnamed.WidgetItem

import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class ItemInfoRepository(
    private val model: LauncherModel,
    preQueriedDataBase: LauncherSnapshot
) {

    private lateinit var appItemInfos: Array<AppItemInfo?>
    private lateinit var shortcutInfos: MutableList<ShortcutInfo2>
    private lateinit var widgetItemInfos: MutableList<WidgetItem>
    /**
     * Holds the merged, sorted app and shortcut list; it stays set until clearSortedItemCache
     * nulls it, and the add and remove methods leave it alone.
     */
    private var sortedItemCache: MutableList<ItemInfo>? = null
    private val itemComparator: Comparator<ItemInfo> = ItemIdComparator

    @SuppressLint("SwitchIntDef")
    private fun resolveItemInfo(infoID: PackedCoordinate): ItemInfo? {
        // Any row other than 0, 1 or 2 throws SwitchCaseException instead of returning null.
        return when (infoID.row) {
            0 -> getAppItemInfo(infoID.column)
            1 -> findWidgetItemInfo(infoID.column)
            2 -> findShortcutInfo(infoID.column)
            else -> throw SwitchCaseException(infoID.row.toString())
        }
    }

    @SuppressLint("SwitchIntDef")
    private fun removeResolvedItemInfo(infoID: PackedCoordinate) {
        when (infoID.row) {
            0 -> removeAppItemInfo(infoID.column)
            1 -> removeWidgetItemInfo(infoID.column)
            2 -> removeShortcutInfo(infoID.column)
            else -> throw SwitchCaseException(infoID.row.toString())
        }
    }

    private fun findAppItemInfo(itemID: Int): AppItemInfo? {
        // Ids past the array's end give null, as does a free slot.
        return if (itemID < appItemInfos.size) appItemInfos[itemID] else null
    }

    @Synchronized
    private fun findWidgetItemInfo(widgetID: Int): WidgetItem? {
        return widgetItemInfos.firstOrNull { it.info.id == widgetID }
    }

    init {
        load(preQueriedDataBase)
    }

    fun load(preQueriedDataBase: LauncherSnapshot) = with(preQueriedDataBase) {
        // Size limit + 1 makes limit itself a valid index, so limit 5 gives slots 0 to 5; each app
        // uid must be at most limit.
        appItemInfos = arrayOfNulls(limit + 1)
        apps.forEach {
            appItemInfos[it.uid] = AppItemInfo(model, it)
        }
        // Loaded shortcuts keep the DAO's order, by id. addShortcutInfo's binary search needs this
        // list ordered by info.id.
        shortcutInfos = shortcuts.mapTo(ArrayList()) {
            ShortcutInfo2(model, it)
        }
        widgetItemInfos = widgets.mapTo(ArrayList()) {
            WidgetItem(model, it)
        }
    }

    fun getItemInfo(infoID: PackedCoordinate): ItemInfo? = resolveItemInfo(infoID)

    @Synchronized
    fun removeItemInfo(infoID: PackedCoordinate) {
        removeResolvedItemInfo(infoID)
    }

    @Synchronized
    fun findShortcutInfo(id: Int): ShortcutInfo2? =
        shortcutInfos.firstOrNull { it.info.id == id }

    @Synchronized
    fun clearSortedItemCache() {
        sortedItemCache = null
    }

    @Synchronized
    fun removeAppItemInfo(itemID: Int) {
        if (itemID < appItemInfos.size)
            appItemInfos[itemID] = null
    }

    @Synchronized
    fun getShortcutInfos(): MutableList<ShortcutInfo2> {
        return shortcutInfos.toMutableList()
    }

    @Synchronized
    fun removeShortcutInfo(id: Int) {
        shortcutInfos.removeAll { it.info.id == id }
    }

    @Synchronized
    fun removeWidgetItemInfo(widgetID: Int) {
        // Replaces the list with a filtered copy, so lists returned earlier by getWidgetItemInfos
        // are not changed.
        widgetItemInfos = widgetItemInfos.filter { it.info.id != widgetID }.toMutableList()
    }

    @Synchronized
    fun getAppItemInfos(): MutableList<AppItemInfo> {
        // Leaves out free slots and apps whose isDraggable is false.
        return appItemInfos.filterNotNull().filter { it.isDraggable }.toMutableList()
    }

    @Synchronized
    fun getSortedItemInfos(): MutableList<ItemInfo> {
        val sortedItemCache = sortedItemCache
        // The cached list itself is returned, not a copy.
        if (sortedItemCache != null)
            return sortedItemCache
        val appItemInfos = getAppItemInfos()
        val shortcutInfos = getShortcutInfos()
        val arrayList = ArrayList<ItemInfo>(appItemInfos.size + shortcutInfos.size)
        arrayList.addAll(appItemInfos)
        arrayList.addAll(shortcutInfos)
        // Ordered by the model's comparator, not by id.
        Collections.sort(arrayList, ItemInfo.getComparator(model))
        this.sortedItemCache = arrayList
        return arrayList
    }

    @Synchronized
    fun removeItemInfos(infoIDList: List<PackedCoordinate>) {
        infoIDList.forEach { itemID ->
            removeResolvedItemInfo(itemID)
        }
    }

    @Synchronized
    fun getWidgetItemInfos(): MutableList<WidgetItem> {
        return widgetItemInfos.toMutableList()
    }

    @Synchronized
    fun fetchItemInfo(infoID: PackedCoordinate): ItemInfo? {
        return resolveItemInfo(infoID)
    }

    @Synchronized
    fun getAppItemInfo(itemID: Int): AppItemInfo? {
        return findAppItemInfo(itemID)
    }

    @Synchronized
    fun addItemInfo(itemInfo: ItemInfo) {
        // Takes only itemId 0 (app) or 2 (shortcut); widgets, with itemId 1, throw, and an object
        // of the wrong class throws ClassCastException on the cast.
        when (itemInfo.itemId) {
            0 -> {
                addAppItemInfo(itemInfo as AppItemInfo)
            }
            2 -> {
                addShortcutInfo(itemInfo as ShortcutInfo2)
            }
            else -> throw SwitchCaseException(itemInfo.itemId.toString())
        }
    }

    @Synchronized
    fun addAppItemInfo(itemInfo: AppItemInfo) {
        val itemID: Int = itemInfo.info.id
        // grow the array with some headroom for further ids
        if (itemID >= appItemInfos.size)
            // For id 20 in a 6-slot array this gives 31 slots, 0 to 30, with the new slots null.
            appItemInfos = appItemInfos.copyOf(itemID + 1 + 10)
        appItemInfos[itemID] = itemInfo
    }

    @Synchronized
    fun addShortcutInfo(itemInfo: ShortcutInfo2) {
        // Returns the index of an item with an equal id, or -(insertion point) - 1 when there is
        // none, for example -3 for point 2.
        val keyToAdd = Collections.binarySearch(shortcutInfos, itemInfo, itemComparator)
        if (keyToAdd >= 0) {
            val error = RuntimeException(
                "Shortcut inserted, but overwritten. New: $itemInfo Old: ${shortcutInfos[keyToAdd]}"
            )
            error.logError()
            // A duplicate id replaces the old entry in place, so the list keeps one entry per id.
            shortcutInfos[keyToAdd] = itemInfo
        } else
            shortcutInfos.add(BinarySearchUtils.getInsertionPoint(keyToAdd), itemInfo)
    }

    @Synchronized
    fun getAppItemInfoArray() = appItemInfos.copyOf()

    @Synchronized
    fun getItemInfos(infoIDList: List<PackedCoordinate>) = infoIDList.mapNotNull { itemID ->
        resolveItemInfo(itemID)
    }

    private object ItemIdComparator : Comparator<ItemInfo> {
        override fun compare(first: ItemInfo, second: ItemInfo) = (first.info.id - second.info.id)
    }

}
