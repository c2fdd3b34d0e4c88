/*
 * Declares the Room database over eight entity tables at schema version 45 with no exported schema
 * file. Room generates the subclass that implements each abstract DAO getter, and the members
 * after those getters only forward to them under other names.
 */
package dralalio.launcher.savesystem.sql

import androidx.room.Database
import androidx.room.RoomDatabase
import unnamed.AppDao
import unnamed.AppEntity
import unnamed.ColorDao
import unnamed.FeedEntity
import unnamed.ItemInfoStore
import unnamed.LaunchEvent
import unnamed.LayoutDao
import unnamed.PostEntity
import unnamed.PurchaseEntity
import unnamed.SavedShortcut
import unnamed.ScreenDao
import unnamed.ShortcutDao
import unnamed.VoteOptionEntity
import unnamed.WidgetDao
import unnamed.WidgetEntity

@Database(
    entities = [AppEntity::class, SavedShortcut::class, WidgetEntity::class, FeedEntity::class, LaunchEvent::class,
        PostEntity::class, VoteOptionEntity::class, PurchaseEntity::class],
    version = 45,
    exportSchema = false
)
abstract class DataBase : RoomDatabase() {
    abstract fun layoutDao(): LayoutDao
    abstract fun appDao(): AppDao
    abstract fun itemInfoStore(): ItemInfoStore
    abstract fun screenDao(): ScreenDao
    abstract fun shortcutDao(): ShortcutDao
    abstract fun widgetDao(): WidgetDao
    abstract fun colorDao(): ColorDao

    // The names the callers use for the same DAOs.
    val appDao: AppDao get() = appDao()
    val shortcutDao: ShortcutDao get() = shortcutDao()
    val widgetDao: WidgetDao get() = widgetDao()
    val itemInfoStore: ItemInfoStore get() = itemInfoStore()
    /**
     * Several aliases share one getter: launchEventDao goes to itemInfoStore, coordinateDao and
     * feedStore both go to layoutDao, and orderDao goes to colorDao.
     */
    fun launchEventDao() = itemInfoStore()
    fun coordinateDao() = layoutDao()
    fun feedStore() = layoutDao()
    fun orderDao() = colorDao()
}
