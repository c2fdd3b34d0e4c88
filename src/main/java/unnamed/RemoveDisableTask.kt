/*
 * Reading and flagging rows runs on Dispatchers.IO and returns the gathered changes, and
 * dispatchChanges runs on them only once that block has finished, back in the level's coroutine.
 * Each package and user pair is handled on its own: a failure is reported, the loop goes on to the
 * next pair, and the changes already gathered are kept.
 */
package unnamed

import android.content.Context
import android.content.pm.LauncherApps
import dralalio.launcher.core.SaveSystemModel
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.util.PackageUserId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hides the saved apps of packages whose activities are gone, instead of deleting them at once.
 * An app whose package is still installed (disabled) gets flag 0x200 and is deleted after 14
 * days, any other gets flag 0x100 and is deleted after 3 days (CheckAppsChangedTask); both flags
 * make the item not draggable, which keeps it out of the lists. The work starts at construction.
 */
class RemoveDisableTask(
    private val level: SaveSystemModel,
    private val packageUsers: List<PackageUserId>
) {

    init {
        level.launch {
            withContext(Dispatchers.IO) {
                collectDisabledItems()
            }.dispatchChanges()
        }
    }

    private fun collectDisabledItems(): ItemChangeTracker {
        val appDao = level.database.appDao()
        val changes = ItemChangeTracker(level)
        val factory = AppEntityFactory(level)
        val launcherApps = level.context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        for ((packageName, userId) in packageUsers) {
            try {
                // Any exception from getPackageInfo, such as for an unknown package, counts as not
                // installed.
                val installed = try {
                    level.context.packageManager.getPackageInfo(packageName, 0)
                    true
                } catch (e: Exception) {
                    false
                }
                // With no user handle for the serial, present is empty and every unflagged row of
                // that pair gets flagged.
                val user = level.profileHelper.userHandleFor(userId)
                // Only the rows whose activity is gone; the package's other activities stay.
                val present = if (user == null) emptyList() else launcherApps.getActivityList(packageName, user).map { it.componentName.className }
                for (entity in appDao.getEntities(packageName, userId)) {
                    // 0x300 covers both flags, so rows already flagged are not written again;
                    // flags 0x104 give 0x100 and the row is skipped.
                    if ((entity.flags and 0x300) != 0 || entity.className in present) continue
                    if (installed) factory.setPinnedFlag(entity, true) else factory.setHiddenFlag(entity, true)
                    appDao.update(entity)
                    // The row is stored even when the save system has no item for it; only the
                    // change entry is left out.
                    val item = level.saveSystem.getAppItemInfo(entity.uid) ?: continue
                    changes.addChangeEntry(ItemChangeTracker.AppChange(item, entity), true)
                }
            } catch (e: Exception) {
                ErrorToaster.report(e)
            }
        }
        return changes
    }
}
