/*
 * Reconciles the stored shortcut rows of each package and user with the list the shortcut monitor
 * reports now. Every insert, update and removal is recorded in an ItemChangeTracker, which run
 * returns. Each package gets its own try block and each shortcut another, so one failure is logged
 * and skipped without stopping the rest. Stored rows are matched to current shortcuts by
 * shortcutId. Rows left unmatched are purged from the item store, the feeds and the shortcut
 * table.
 */
package unnamed

import dralalio.launcher.core.SaveSystemModel
import dralalio.launcher.savesystem.ShortcutEntityFactory
import dralalio.launcher.savesystem.ShortcutMonitor
import dralalio.launcher.savesystem.sql.PackedCoordinate
import dralalio.launcher.util.PackageUserId

/**
 * Brings the stored system shortcuts (type 0) of the given packages in line with the ones the
 * apps publish now: new ones are inserted, changed ones updated (keeping the custom label and
 * icon) and vanished ones deleted. Runs on the calling (background) thread.
 */
class ItemInitializer(
    private val level: SaveSystemModel,
    private val customLauncherApps: ShortcutMonitor,
    private val packageUsers: List<PackageUserId>
) {

    fun run(): ItemChangeTracker {
        val changes = ItemChangeTracker(level)
        val shortcutDao = level.database.shortcutDao()
        val textNormalizer = SectionNameGenerator(level)
        for ((packageName, userId) in packageUsers) {
            try {
                val user = level.profileHelper.userHandleFor(userId)
                // A user serial with no live handle gives an empty current list, so every stored
                // shortcut of that package and user is treated as vanished and deleted below.
                val current = if (user == null) emptyList() else customLauncherApps.getShortcuts(packageName, user)
                val stored = shortcutDao.findSubItems(packageName, userId).associateBy { it.shortcutId }
                val currentIds = HashSet<String>()
                for (shortcut in current) {
                    currentIds += shortcut.shortcutId
                    try {
                        val entity = ShortcutEntityFactory.createShortcutEntity(level, textNormalizer, shortcut, true)
                        // The row matched by shortcutId is reloaded in full by its sequence before
                        // its state is copied onto the fresh entity.
                        val old = stored[shortcut.shortcutId]?.let { shortcutDao.getById(it.sequence) }
                        if (old != null) {
                            ShortcutEntityFactory.copyEntityState(old, entity)
                            // The fresh entity takes the old id, so the insert targets the
                            // existing row's key.
                            entity.id = old.id
                            shortcutDao.insert(entity)
                            val info = level.saveSystem.findShortcutInfo(old.id)
                            // The boolean flags a label change. An updated row with no
                            // ShortcutInfo loaded in the save system is added to the tracker as a
                            // new item instead.
                            if (info != null) changes.addChangeEntry(ItemChangeTracker.ShortcutChange(info, entity), entity.label != old.label)
                            else changes.addItemInfo(ShortcutInfo2(level, entity))
                        } else {
                            shortcutDao.insert(entity)
                            // The new row's id is read back by package, shortcut id and user; if
                            // the row is missing, the throw is logged by the per-shortcut catch.
                            entity.id = shortcutDao.findShortcut(packageName, entity.shortcutId, userId)?.id
                                ?: throw IllegalStateException("id is null")
                            changes.addItemInfo(ShortcutInfo2(level, entity))
                        }
                    } catch (e: Exception) {
                        ErrorLogger.log(e)
                    }
                }
                // Removed shortcuts are addressed as coordinates with the sequence as column and 2
                // as row. The item store, the Feed table and the tracker all take this form, and
                // the shortcut table takes the column alone.
                val removed = stored.values.filter { it.shortcutId !in currentIds }.map { PackedCoordinate(it.sequence, 2) }
                if (removed.isNotEmpty()) {
                    level.database.itemInfoStore().deleteAll(removed)
                    level.database.layoutDao().deleteAll(removed)
                    // The type 1 sub-feeds owned by the removed shortcuts are dropped by their
                    // packed ids.
                    level.database.layoutDao().deleteFeeds(removed.map { it.pack() }, 1)
                    shortcutDao.removeByIds(removed.map { it.column })
                    changes.removeItemInfos(removed)
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
        return changes
    }
}
