/*
 * Room DAO over table Feed, where each row places one item (item_id, item_type) at item_index in a
 * feed keyed by id and type. The @Transaction helpers clear a feed and insert its items again
 * within one transaction, so no reader sees half a rewrite. deleteAll takes the given items out of
 * every feed, one item at a time.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import dralalio.launcher.savesystem.sql.PackedCoordinate

/**
 * Table Feed: the stored items of each feed (id = feed id, type 0) and of each item's own
 * sub-feed (id = the owner's packed coordinate, type 1).
 */
@Dao
interface LayoutDao {
    @Query("SELECT * FROM Feed WHERE type = :type ORDER BY id, item_index")
    fun selectByType(type: Int): List<FeedEntity>

    /**
     * Aliases the item columns as id and type so Room can build PackedCoordinate values, returned
     * in feed order.
     */
    @Query("SELECT item_id AS id, item_type AS type FROM Feed WHERE id = :parent AND type = :type ORDER BY item_index")
    fun queryCoordinates(parent: Int, type: Int): List<PackedCoordinate>

    @Query("DELETE FROM Feed WHERE id = :feedId AND type = :type")
    fun clearFeed(feedId: Int, type: Int)

    @Insert
    fun insert(entity: FeedEntity)

    /** Replaces the single item of feed (feedId, type); a null item leaves the feed empty. */
    @Transaction
    fun saveFeed(feedId: Int, type: Int, item: ItemInfo?) {
        clearFeed(feedId, type)
        // The lone item always goes at item_index 0.
        if (item != null) insert(FeedEntity(feedId, type, item.info.id, item.info.type, 0))
    }

    /** Drops the sub-feeds owned by the items with these packed ids. */
    @Query("DELETE FROM Feed WHERE type = :type AND id IN (:ids)")
    fun deleteFeeds(ids: List<Int>, type: Int)

    @Query("DELETE FROM Feed WHERE item_id = :id AND item_type = :type")
    fun deleteItem(id: Int, type: Int)

    /** Takes the items out of every feed. */
    @Transaction
    fun deleteAll(coordinates: List<PackedCoordinate>) {
        // Column feeds item_id and row feeds item_type, matching deleteItem's parameters.
        for (coordinate in coordinates) deleteItem(coordinate.column, coordinate.row)
    }

    /** Replaces the items of feed (feedId, type), kept in their order. */
    @Transaction
    fun saveFeedItems(feedId: Int, type: Int, items: List<ItemInfo>) {
        clearFeed(feedId, type)
        // The list index becomes item_index, so selectByType and queryCoordinates read the items
        // back in this order.
        items.forEachIndexed { index, item -> insert(FeedEntity(feedId, type, item.info.id, item.info.type, index)) }
    }
}
