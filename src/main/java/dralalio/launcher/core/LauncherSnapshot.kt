package dralalio.launcher.core

import dralalio.launcher.savesystem.sql.DataBase

class LauncherSnapshot(val database: DataBase) {
    private val db = database
    /**
     * A null limit from the DAO is stored as 0.
     */
    val limit = db.appDao().selectLimit() ?: 0
    val sections = db.appDao().selectAll()
    val items = db.shortcutDao().getAllEntries()
    val shortcuts = db.widgetDao().selectAll()
    val widgets = db.layoutDao().selectByType(0)
}
