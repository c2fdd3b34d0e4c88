/*
 * Room data-access interface for the App table: lookups by package, class and user, bulk reads
 * projected into AppUsageStats and AppInfo2, and insert, update and delete. Room generates the
 * implementation, and every call runs synchronously on the calling thread. Room rejects these
 * calls on the main thread unless the database allows it.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * Table App: one row per launcher activity and profile (user serial).
 */
@Dao
interface AppDao {
    /**
     * Room fills AppUsageStats by the alias names, so each alias names the property that receives
     * its column; last_updated_date feeds two properties.
     */
    @Query("SELECT package_name AS packageName, class_name AS className, user AS lastLaunch, flags AS launchCount, version_code AS totalDuration, last_updated_date AS firstLaunch, last_updated_date AS lastDuration FROM App")
    fun getAllApps(): List<AppUsageStats>

    @Query("SELECT * FROM App WHERE package_name = :packageName AND user = :user")
    fun getEntities(packageName: String, user: Long): List<AppEntity>

    /**
     * Null when no row matches all three of package, class and user.
     */
    @Query("SELECT * FROM App WHERE package_name = :packageName AND class_name = :className AND user = :user")
    fun findEntity(packageName: String, className: String, user: Long): AppEntity?

    @Query("SELECT id FROM App WHERE package_name = :packageName AND class_name = :className AND user = :user")
    fun findEntityId(packageName: String, className: String, user: Long): Int?

    @Query("SELECT id FROM App WHERE package_name = :packageName AND user = :user ORDER BY id")
    fun listSortOrders(packageName: String, user: Long): List<Int>

    /**
     * Null for an unknown id.
     */
    @Query("SELECT * FROM App WHERE id = :id")
    fun findById(id: Int): AppEntity?

    @Query("SELECT MAX(id) FROM App")
    fun selectLimit(): Int?

    @Query("SELECT id AS uid, package_name AS packageName, class_name AS className, user AS firstInstallTime, flags, icon_color AS iconResId, label, normalized_label AS normalizedLabel, rank AS versionCode, usage AS targetSdk, categories AS lastUpdateTime FROM App")
    fun selectAll(): List<AppInfo2>

    /**
     * Any one row of the package and user supplies the value; null when that user has no row for
     * the package.
     */
    @Query("SELECT icon_color FROM App WHERE package_name = :packageName AND user = :user LIMIT 1")
    fun lookup(packageName: String, user: Long): Int?

    @Insert
    fun insertEntity(entity: AppEntity)

    /**
     * The row is matched by primary key; an entity with no matching row changes nothing.
     */
    @Update
    fun update(entity: AppEntity)

    /**
     * Ids that have no row are ignored.
     */
    @Query("DELETE FROM App WHERE id IN (:ids)")
    fun deleteByIds(ids: List<Int>)

    /**
     * Rows are matched by the entities' primary keys.
     */
    @Delete
    fun deleteApps(entities: List<AppEntity>)
}
