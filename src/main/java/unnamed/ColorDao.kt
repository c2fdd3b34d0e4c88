/*
 * Room data access for the Purchase table: it lists order ids or whole rows and inserts purchases.
 * A row whose primary key already exists is replaced.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Table Purchase.
 */
@Dao
interface ColorDao {
    @Query("SELECT order_id FROM Purchase")
    fun getOrderIds(): List<String>

    @Query("SELECT * FROM Purchase")
    fun getPurchases(): List<PurchaseEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPurchase(entity: PurchaseEntity)
}
