/*
 * Finds the packages whose pinned shortcuts differ between the database and the ShortcutMonitor,
 * and reports them to the ShortcutManager. The constructor runs findChangedPackages on
 * Dispatchers.Default and passes the result to onShortcutsUpdated in the LauncherModel scope.
 */
package unnamed

import dralalio.launcher.core.LauncherModel
import dralalio.launcher.savesystem.ShortcutMonitor
import dralalio.launcher.util.PackageUserId
import dralalio.launcher.util.UniqueList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShortcutsChangedTask(
    private val level0: LauncherModel,
    private val shortcutManager: ShortcutManager,
    private val customLauncherApps: ShortcutMonitor
) {

    init {
        level0.launch {
            val changedPackages = withContext(Dispatchers.Default) {
                findChangedPackages()
            }
            shortcutManager.onShortcutsUpdated(changedPackages)
        }
    }

    fun findChangedPackages(): UniqueList<PackageUserId> {
        val shortcutDao = level0.database.shortcutDao()
        val result = UniqueList<PackageUserId>()

        val diff = mutableListOf<PinnedShortcut>()
        // Copies let matched entries be removed without touching the DAO result or the monitor's
        // list.
        val legacyShortcuts = ArrayList(shortcutDao.getAllShortcuts())
        val currentShortcuts = ArrayList(customLauncherApps.allShortcuts)

        for (dbShortcut in legacyShortcuts) {
            var hasMatch = -1

            // Shortcuts match on id, package and user; a match whose timestamp differs counts as
            // updated.
            for ((index, current) in currentShortcuts.withIndex()) {
                if (dbShortcut.shortcutId == current.shortcutId
                    && dbShortcut.packageName == current.packageName
                    && dbShortcut.userId == current.userId
                ) {
                    if (dbShortcut.timestamp != current.timestamp) {
                        DebugLog.log("updated: %s", current)
                        diff.add(current)
                    }
                    hasMatch = index
                    break
                }
            }

            // Removing the match stops it pairing with a second row, so the leftovers are the
            // added shortcuts. For database {a, b} and current {b, c}, a is removed, b counts only
            // if its timestamp changed, and c is added.
            if (hasMatch >= 0) {
                currentShortcuts.removeAt(hasMatch)
            } else {
                DebugLog.log("removed: %s", dbShortcut)
                diff.add(dbShortcut)
            }
        }
        if (currentShortcuts.isNotEmpty()) {
            DebugLog.log("added: %s", currentShortcuts)
            diff.addAll(currentShortcuts)
        }

        for (shortcut in diff) {
            result.add(PackageUserId(shortcut.packageName, shortcut.userId))
        }

        DebugLog.log("packagesWithChangedNSCs: %s", result)
        return result;
    }

    fun getShortcutManager(): ShortcutManager {
        return shortcutManager
    }
}
