/*
 * Holds at most one item for a feed. When the item changes, it tells the registered observers
 * synchronously and then saves the new value to the feed store on the IO dispatcher. initFeed
 * seeds the value without notifying or saving; every other change goes through replace.
 */
package unnamed

import dralalio.launcher.core.LauncherModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Feed that only allows one item (or empty)
 */
class SingleItemFeed(feedManager: FeedManager,
                     level0: LauncherModel,
                     feedType: Int,
                     feedKey: Int): BaseFeed(feedManager, level0, feedType, feedKey) {

    private val observers = ArrayList<SingletonObserver>()

    var feedItem: ItemInfo? = null
        private set

    interface SingletonObserver {
        fun onFeedReplaced(type: Int, oldItemInfo: ItemInfo?, newItemInfo: ItemInfo?)
    }

    fun addObserver(singletonObserver: SingletonObserver) {
        observers.add(singletonObserver)
    }

    fun removeObserver(singletonObserver: SingletonObserver) {
        observers.remove(singletonObserver)
    }

    override fun replaceItems(newItemInfoList: List<ItemInfo>) {
        // Exactly one item is required; check throws IllegalStateException otherwise.
        check(newItemInfoList.size == 1)
        replace(newItemInfoList.single())
    }

    fun initFeed(item: ItemInfo?) {
        DebugLog.log("initFeed: %s", item)
        this.feedItem = item
    }

    fun replace(newItem: ItemInfo?) {
        val existing = feedItem
        // An equal item is a no-op, so observers are not called and nothing is saved.
        if (existing == newItem) return
        newItem?.requireId()
        feedItem = newItem
        for (obs in observers) obs.onFeedReplaced(feedType, existing, newItem)
        // The value is captured after the observers run, so the launched save writes what the feed
        // held at that point.
        val current = feedItem
        level.launch { saveFeed(current) }
    }

    override fun hasItem(): Boolean = feedItem != null

    override fun addItem(toAdd: List<ItemInfo>) {
        check(toAdd.size == 1)
        // Ignored while an item is already held.
        if (feedItem == null) replace(toAdd.single())
    }

    override fun removeItem(toRemove: List<ItemInfo>) {
        val current = feedItem ?: return
        if (toRemove.contains(current)) replace(null)
    }

    private suspend fun saveFeed(item: ItemInfo?) {
        withContext(Dispatchers.IO) {
            try {
                level.database.feedStore().saveFeed(feedType, feedKey, item)
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
    }
}
