/*
 * Holds the launcher's feeds, indexes list feeds by id in a 12-slot array, and passes item changes
 * to them and to observers. Construction wires dependencies among the fixed feeds, logs widget
 * replacements, and fills already registered slots from stored snapshot rows grouped by section.
 * App list changes reload the sorted item list on Dispatchers.Default and report it as updates.
 * Removals are pushed into every registered feed and the widget feed before observers hear of
 * them.
 */
package unnamed

import dralalio.launcher.core.LauncherModel
import dralalio.launcher.core.LauncherSnapshot
import dralalio.launcher.savesystem.ItemInfoRepository
import dralalio.launcher.savesystem.sql.PackedCoordinate
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FeedManager(
    val level0: LauncherModel,
    val itemInfoMap: ItemInfoRepository,
    preQueriedDb: LauncherSnapshot,
) {
    /**
     * Slots are indexed by feed id, and registerFeed writes the id directly, so an id of 12 or
     * more throws ArrayIndexOutOfBoundsException.
     */
    val feedArray = arrayOfNulls<ListFeed>(12)

    val hiddenFeed = HiddenFeed(this, itemInfoMap, level0)
    val recentFeed = ListFeed(this, level0, id = 6, rank = 0)
    val popularFeed = ListFeed(this, level0, id = 1, rank = 0)
    val favoritesFeed = ListFeed(this, level0, id = 4, rank = 0)
    val allFeed = ListFeed(this, level0, id = 7, rank = 0)

    val widgetFeed = SingleItemFeed(this, level0, 5, 0)


    /**
     * Notified in insertion order by dispatchItemChanges.
     */
    val feedObservers: MutableList<FeedObserver> = ArrayList()

    init {
        // Dependencies are set only after all feeds exist, because they reference each other both
        // ways; popular and all, for example, depend on each other.
        popularFeed.dependencies = mutableListOf(allFeed, hiddenFeed)
        favoritesFeed.dependencies = mutableListOf(popularFeed, allFeed)
        allFeed.dependencies = mutableListOf(popularFeed, favoritesFeed, hiddenFeed)
        hiddenFeed.dependencies = listOf(favoritesFeed, recentFeed)


        widgetFeed.addObserver(object: SingleItemFeed.SingletonObserver {
            override fun onFeedReplaced(feedId: Int, oldItem: ItemInfo?, newItem: ItemInfo?) {
                // require throws IllegalArgumentException for any feed other than 5 or a
                // non-WidgetItem; a WidgetItem that is not a WidgetTile is logged as null.
                require(feedId == 5 && newItem is WidgetItem?)
                level0.eventLogger.logWidgetAdded(newItem as? WidgetTile)
            }
        })

        // Groups the stored feed rows by feed id. Feeds of 12 or more, and items that no longer
        // exist, are skipped.
        val localFeeds = arrayOfNulls<ArrayList<ItemInfo>>(12)
        for (item in preQueriedDb.feedItems) {
            if (item.section < 12) {
                val info = itemInfoMap.getItemInfo(PackedCoordinate(item.id, item.itemType))
                if (info != null) {
                    // Lists are created lazily, so a section with no surviving items stays null
                    // and its feed is left untouched.
                    val list = localFeeds[item.section]
                        ?: ArrayList<ItemInfo>().also {
                            localFeeds[item.section] = it
                        }
                    list.add(info)
                }
            }
        }

        for ((i, localFeed) in localFeeds.withIndex()) {
            if (localFeed != null) {
                // Only feeds already present in feedArray receive items; rows for empty slots are
                // dropped.
                feedArray[i]?.setItems(localFeed)
            }
        }

        if (localFeeds[5] != null) {
            // Only the first stored item of section 5 becomes the widget, and any further rows are
            // ignored.
            widgetFeed.initFeed(localFeeds[5]!!.first())
        }
    }

    fun onAppListChanged() {
        // The cache is cleared before reading so the sorted list is rebuilt, and the dispatch then
        // runs outside Dispatchers.Default in level0's coroutine.
        level0.launch {
            val appList = withContext(Dispatchers.Default) {
                itemInfoMap.clearSortedItemCache()
                itemInfoMap.getSortedItemInfos()
            }
            // The whole app list is passed as updated, with nothing added or removed, so the feeds
            // keep their items and only observers react.
            dispatchItemChanges(emptyList(), appList, emptyList())
        }
    }

    fun addObserver(feedObserver: FeedObserver) {
        feedObservers.add(feedObserver)
    }

    fun removeObserver(feedObserver: FeedObserver) {
        feedObservers.remove(feedObserver)
    }

    fun registerFeed(feedData: ListFeed) {
        feedArray[feedData.id] = feedData
    }

    fun dispatchItemChanges(
        addedItemInfoList: List<ItemInfo>,
        updatedItemInfoList: List<ItemInfo>,
        removedItemInfoList: List<ItemInfo>,
    ) {
        // Feeds prune removed items before observers are told, so observers see the feeds already
        // updated.
        if (removedItemInfoList.isNotEmpty()) {
            feedArray.forEach {
                it?.removeItems(removedItemInfoList)
            }

            widgetFeed.removeItem(removedItemInfoList)
        }

        this.feedObservers.forEach {
            it.onItemsChanged(
                addedItemInfoList, updatedItemInfoList, removedItemInfoList
            )
        }
    }

    fun onWidgetItemChanged(widgetItemInfo: WidgetItem) {
        widgetFeed.replace(widgetItemInfo)
    }


    /**
     * Builds a feed from the items stored under the given item; only rows 0 and 2 have one.
     */
    fun createFeedForItem(itemInfo: ItemInfo): ListFeed? {
        val info = itemInfo.infoID

        if (info.row != 0 && info.row != 2) {
            return null
        }

        val provider = level0.database.feedStore()
        val folderInfos = provider.queryCoordinates(info.pack(), 1)

        // The new feed takes the packed coordinate as its id rather than a slot index, and rank 1,
        // unlike the rank-0 feeds built above.
        return ListFeed(
            parentModel = this,
            level = this.level0,
            id = info.pack(),
            rank = 1,
            initialItems = itemInfoMap.getItemInfos(folderInfos)
        )
    }
}
