package dralalio.launcher.core

import dralalio.launcher.savesystem.sql.DataBase

class LauncherSnapshot(val db: DataBase) {
    /**
     * A null limit from the DAO is stored as 0.
     */
    val limit = db.sectionDao().selectLimit() ?: 0
    val sections = db.sectionDao().selectAll()
    val items = db.itemDao().selectAll()
    val shortcuts = db.shortcutDao().selectAll()
    val widgets = db.widgetDao().selectByParent(0)
}
