/*
 * Observer contract whose defaults refuse every per-feed event and ignore item changes, so
 * implementers only have to supply isIconEditable.
 */
package unnamed

/**
 * A [FeedObserver] that takes the item changes of all feeds but no per-feed events.
 */
interface ItemChangeListener : FeedObserver {
    override fun observesFeed(feedId: Int): Boolean = false

    override fun onItemChanged(itemId: Int, itemInfo: ItemInfo) {}

    fun isIconEditable(position: Int): Boolean
}
