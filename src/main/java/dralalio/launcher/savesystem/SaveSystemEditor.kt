package dralalio.launcher.savesystem

import dralalio.launcher.core.SaveSystemModel
import dralalio.launcher.savesystem.sql.PackedCoordinate
import unnamed.AppEntity

/**
 * Removes what the database keeps about an item besides its own row: its places in the feeds,
 * the feed it owns and, on request, its launch log.
 */
class SaveSystemEditor(private val level: SaveSystemModel) {

    fun removeApp(entity: AppEntity, removeLaunchEvents: Boolean) {
        val coordinate = PackedCoordinate(entity.uid, 0)
        val layoutDao = level.database.layoutDao()
        layoutDao.deleteAll(listOf(coordinate))
        layoutDao.deleteFeeds(listOf(coordinate.pack()), 1)
        if (removeLaunchEvents) level.database.itemInfoStore().deleteItem(coordinate.column, coordinate.row)
    }
}
