/*
 * Room data access for the Oc launch log: single and batch deletes by item_id and item_type,
 * inserts that replace on conflict, and reads by date range, latest date and recent ids.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import dralalio.launcher.savesystem.sql.PackedCoordinate

/**
 * Table Oc, the launch log.
 */
@Dao
interface ItemInfoStore {
    @Query("DELETE FROM Oc")
    fun clear()
    @Query("DELETE FROM Oc WHERE item_id = :column AND item_type = :row")
    fun deleteItem(column: Int, row: Int)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(launchEvent: LaunchEvent)
    /**
     * Deletes all the pairs in one transaction; each call passes column as item_id and row as
     * item_type.
     */
    @Transaction
    fun deleteAll(infoIDList: List<PackedCoordinate>) {
        for (packedCoordinate in infoIDList) {
            deleteItem(packedCoordinate.column, packedCoordinate.row)
        }
    }
    @Query("SELECT * FROM Oc WHERE date BETWEEN :startInclusiveMs AND :endInclusiveMs ORDER BY date")
    fun queryRange(startInclusiveMs: Long, endInclusiveMs: Long): Array<LaunchEvent>
    @get:Query("SELECT MAX(date) FROM Oc")
    val lastDate: Long

    /** The ids of the apps launched since [since], most recent first. */
    @Query("SELECT item_id FROM Oc WHERE item_type = 0 AND date >= :since GROUP BY item_id ORDER BY MAX(date) DESC LIMIT :limit")
    fun getRecentIds(since: Long, limit: Int): List<Int>
}
