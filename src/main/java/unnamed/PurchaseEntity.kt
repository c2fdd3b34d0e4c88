/*
 * A row of table Purchase, keyed by purchase_token: one purchase's sku, time, order id, optional
 * jwt and flags.
 */
package unnamed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Purchase")
class PurchaseEntity(
    @PrimaryKey @ColumnInfo(name = "purchase_token") val purchaseToken: String,
    val sku: String,
    @ColumnInfo(name = "purchase_time") val purchaseTime: Long,
    @ColumnInfo(name = "order_id") val orderId: String,
    val jwt: String?,
    val flags: Int
)
