/*
 * Room DAO for table Widget. It inserts placed widgets, finds an id by the time_stamp key and
 * updates height or alignment by id. It also lists all rows in id order, gives a package's widget
 * ids for one user and deletes rows by id.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Table Widget.
 */
@Dao
interface WidgetDao {
    @Insert
    fun insert(entity: WidgetEntity)

    /**
     * Returns null when no row has that key.
     */
    @Query("SELECT id FROM Widget WHERE time_stamp = :key")
    fun findIdByKey(key: Long): Int?

    @Query("UPDATE Widget SET height = :height WHERE id = :id")
    fun updateHeight(id: Int, height: Int)

    @Query("UPDATE Widget SET alignment = :alignment WHERE id = :id")
    fun updateAlignment(id: Int, alignment: Int)

    @Query("SELECT * FROM Widget ORDER BY id")
    fun selectAll(): List<WidgetEntity>

    @Query("SELECT id FROM Widget WHERE package_name = :packageName AND user = :user")
    fun getIdsForPackage(packageName: String, user: Long): IntArray

    @Query("DELETE FROM Widget WHERE id IN (:ids)")
    fun deleteByIds(ids: IntArray)
}
