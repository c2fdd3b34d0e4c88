/*
 * Keeps feeds in memory as item lists and mirrors each change to observers and to table Feed.
 * ListFeed changes its list on the caller's thread. It notifies only the observers whose
 * observesFeed accepts its id, then schedules a save of a snapshot. Adding items also takes them
 * out of every registered feed that names this one among its dependencies. Only feeds created with
 * rank 0 register with the FeedManager.
 */
package unnamed

import dralalio.launcher.core.LauncherModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** A feed stored in table Feed as (feedType = id, feedKey = type). */
abstract class BaseFeed(val feedManager: FeedManager, val level: LauncherModel, val feedType: Int, val feedKey: Int) {
    abstract fun replaceItems(newItemInfoList: List<ItemInfo>)
    abstract fun hasItem(): Boolean
    abstract fun addItem(toAdd: List<ItemInfo>)
    abstract fun removeItem(toRemove: List<ItemInfo>)
}

/**
 * Ordered list feed (favourites, most used, recent, all, hidden, or an item's sub-feed with rank 1).
 * Every change is told to the observers of this feed id and saved in table Feed.
 */
open class ListFeed(
    val parentModel: FeedManager,
    level: LauncherModel,
    val id: Int,
    rank: Int,
    initialItems: List<ItemInfo> = emptyList()
) : BaseFeed(parentModel, level, id, rank) {
    /**
     * Feeds whose additions take the same items out of this feed. It is empty by default and set
     * after construction.
     */
    var dependencies: List<BaseFeed> = emptyList()
    /** Saves run one at a time, in the order of the changes. */
    private val saveLock = Mutex()
    val items: MutableList<ItemInfo> = ArrayList(initialItems)

    init {
        if (rank == 0) parentModel.registerFeed(this)
    }

    fun contains(itemInfo: ItemInfo): Boolean = itemInfo in items

    fun setItems(newItems: List<ItemInfo>) = replaceItems(newItems)

    override fun replaceItems(newItemInfoList: List<ItemInfo>) {
        // The old contents are copied before clearing, so observers get the previous and the new
        // list as separate copies.
        val old = ArrayList(items)
        items.clear()
        items.addAll(newItemInfoList)
        parentModel.feedObservers.filter { it.observesFeed(id) }.forEach { it.onItemsReplaced(id, old, ArrayList(items)) }
        save()
    }

    fun add(itemInfo: ItemInfo) = addItem(listOf(itemInfo))

    fun remove(itemInfo: ItemInfo) = removeItem(listOf(itemInfo))

    override fun addItem(toAdd: List<ItemInfo>) {
        for (itemInfo in toAdd) {
            // Items already present are skipped, so each item appears once, and observers hear one
            // onItemInserted per item actually added.
            if (itemInfo in items) continue
            items.add(itemInfo)
            parentModel.feedObservers.filter { it.observesFeed(id) }.forEach { it.onItemInserted(id, itemInfo) }
        }
        save()
        // A feed that lists this one among its dependencies gives the items up (a favourite is no
        // longer hidden, a hidden app no longer a music app).
        parentModel.feedArray.filter { it != null && this in it.dependencies }.forEach { it!!.removeItem(toAdd) }
    }

    override fun removeItem(toRemove: List<ItemInfo>) {
        // Returns without notifying or saving when none of the items is present.
        if (toRemove.none { it in items }) return
        // Removal goes through replaceItems, so observers get a full old/new replacement rather
        // than one event per item.
        replaceItems(items.filter { it !in toRemove })
    }

    /** Removed items (uninstalled apps) leave the list; the Feed rows go with the items. */
    fun removeItems(toRemove: List<ItemInfo>) {
        items.removeAll(toRemove)
    }

    override fun hasItem(): Boolean = items.isNotEmpty()

    private fun save() {
        // The snapshot is taken on the calling thread before the coroutine starts, so later edits
        // to items do not leak into this save.
        val snapshot = ArrayList(items)
        level.launch {
            saveLock.withLock { withContext(Dispatchers.IO) {
                // A failed write is only logged; the in-memory list keeps the change.
                try {
                    level.database.feedStore().saveFeedItems(feedType, feedKey, snapshot)
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                }
            } }
        }
    }
}

/** Hidden apps (feed 9): left out of every app list. */
class HiddenFeed(feedManager: FeedManager, itemInfoRepository: dralalio.launcher.savesystem.ItemInfoRepository, level0: LauncherModel) :
    ListFeed(feedManager, level0, 9, 0)
