/*
 * Rebuilds the most-used section whenever an item changes. It also rebuilds it when the home
 * screen is shown at least two hours after the last refresh. The lifecycle and feed listeners it
 * relies on are registered in init.
 */
package unnamed

import dralalio.launcher.core.SaveSystemModel

class MostUsedSectionController(
    private val level1: SaveSystemModel,
    private val mostUsedSection: MostUsedHsiManager
) : ScreenBase(arrayOf(9)), HomeLifecycle.VisibilityListener {

    init {
        level1.tasks.addLifecycleListener(this)
        level1.feedManager.addObserver(this)
    }

    private var lastRefresh: Long = 0

    override fun onShow(time: Long) {
        // The threshold is 7,200,000 ms; with lastRefresh still 0, any show time of at least that
        // refreshes.
        if (time - lastRefresh >= (2 * 60 * 60 * 1000)) {
            refresh()
        }
    }

    override fun onItemChanged(itemId: Int, itemInfo: ItemInfo) {
        super.onItemChanged(itemId, itemInfo)
        refresh()
    }

    override fun onItemsUpdated(
        addedItemInfoList: List<ItemInfo>,
        updatedItemInfoList: List<ItemInfo>,
        removedItemInfoList: List<ItemInfo>
    ) {

    }

    fun refresh() {
        lastRefresh = System.currentTimeMillis()
        MostUsedSectionUpdater(level1, mostUsedSection)
    }

    override fun onDetach() {

    }

    companion object
}
