package dralalio.launcher.savesystem.sql

import androidx.room.RoomDatabase
import unnamed.AppDao
import unnamed.ColorDao
import unnamed.ItemInfoStore
import unnamed.LayoutDao
import unnamed.ScreenDao
import unnamed.ShortcutDao
import unnamed.WidgetDao

/**
 * Room generates the concrete subclass, including the bodies of these DAO accessors.
 */
abstract class DataBase : RoomDatabase() {
    abstract fun layoutDao(): LayoutDao
    abstract fun appDao(): AppDao
    abstract fun itemInfoStore(): ItemInfoStore
    abstract fun screenDao(): ScreenDao
    abstract fun shortcutDao(): ShortcutDao
    abstract fun widgetDao(): WidgetDao
    abstract fun colorDao(): ColorDao
}
