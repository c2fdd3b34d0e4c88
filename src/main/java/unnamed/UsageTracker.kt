/*
 * Holds UsageItemInfo, which pairs an item with its stored usage position.
 */
package unnamed

/**
 * Usage records: the usage value (position) to store for an item.
 */
class UsageTracker {
    class UsageItemInfo(val item: ItemInfo, val position: Int)
}
