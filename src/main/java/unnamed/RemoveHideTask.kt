/*
 * Starts removing every stored app, shortcut and widget for the given package and user pairs as
 * soon as it is constructed. The database work runs on Dispatchers.IO inside the SaveSystemModel's
 * scope and collects every removal in an ItemChangeTracker, which is dispatched back in the
 * launching context. Each item kind per package has its own try block, so one failure is reported
 * and the others still run.
 */
package unnamed

import dralalio.launcher.core.SaveSystemModel
import dralalio.launcher.savesystem.SaveSystemEditor
import dralalio.launcher.savesystem.sql.PackedCoordinate
import dralalio.launcher.util.PackageUserId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RemoveHideTask(
        private val level: SaveSystemModel,
        private val packageUsers: List<PackageUserId>
) {

    init {
        level.launch {
            // Collection runs inside withContext on Dispatchers.IO. commit then runs back in the context
            // of the launch.
            withContext(Dispatchers.IO) {
                collectRemovedItems()
            }.dispatchChanges()
        }
    }

    /**
     * Apps are removed through SaveSystemEditor and recorded one by one. Shortcut and widget ids
     * are gathered into archived, and their coordinate rows are deleted in one batch at the end.
     */
    private fun collectRemovedItems(): ItemChangeTracker {

        val database = level.database
        val layout = level.saveSystem
        val changes = ItemChangeTracker(level)
        val archived: MutableList<PackedCoordinate> = ArrayList()
        for ((packageName, userId) in packageUsers) {
            try {
                val appDao = database.appDao()
                var appItems: List<AppEntity>? = appDao.getEntities(packageName, userId)
                // An empty result becomes null so the removal block is skipped.
                if (appItems!!.isEmpty()) appItems = null
                if (appItems != null) {
                    val editor = SaveSystemEditor(level)
                    for (appItem in appItems) {
                        val infoCompat = layout.getAppItemInfo(appItem.uid)
                        // Only apps the layout still knows are removed from it and recorded, while
                        // deleteApps below deletes every entity returned for the package.
                        if (infoCompat != null) {
                            editor.removeApp(appItem, true)
                            changes.removeItemInfo(
                                    PackedCoordinate(appItem.uid, 0)
                            )
                        }
                    }
                    appDao.deleteApps(appItems)
                }
            } catch (e: Exception) {
                ErrorToaster.report(e)
            }
            try {
                val shortcutDao = database.shortcutDao()
                var ids: IntArray? = shortcutDao.findIdsByPackage(packageName, userId)
                if (ids!!.isEmpty()) ids = null
                if (ids != null) {
                    // Shortcut ids are packed with 2 as the second argument, widgets below with 1
                    // and apps above with 0.
                    for (id in ids) archived.add(
                            PackedCoordinate(id, 2)
                    )
                    shortcutDao.deleteByIds(*ids)
                }
            } catch (e: Exception) {
                ErrorToaster.report(e)
            }
            try {
                // Their coordinates join the batch delete below.
                var ids: IntArray? = database.widgetDao().getIdsForPackage(packageName, userId)
                if (ids!!.isEmpty()) ids = null
                if (ids != null) {
                    for (id in ids) archived.add(
                            PackedCoordinate(id, 1)
                    )
                    database.widgetDao().deleteByIds(ids)
                }
            } catch (e: Exception) {
                ErrorToaster.report(e)
            }
        }
        try {
            // A single batch delete covers all packages. The tracker below is updated with these
            // coordinates even if this call throws.
            database.coordinateDao().deleteAll(archived)
        } catch (e: Exception) {
            ErrorToaster.report(e)
        }
        changes.removeItemInfos(archived)
        return changes
    }
}
