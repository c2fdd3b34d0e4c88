/*
 * Loads the apps, shortcuts, widgets, type-0 layout entries and app limit once, at construction,
 * and turns a missing limit into 0.
 */
package dralalio.launcher.core

import dralalio.launcher.savesystem.sql.DataBase

class LauncherSnapshot(val database: DataBase) {
    val limit = database.appDao().selectLimit() ?: 0
    val apps = database.appDao().selectAll()
    val shortcuts = database.shortcutDao().getAllEntries()
    val widgets = database.widgetDao().selectAll()
    val feedItems = database.layoutDao().selectByType(0)
}
