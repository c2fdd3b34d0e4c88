/*
 * Starts at construction in the model's coroutine scope: the package and user serial of every
 * launchable activity are gathered off the main thread and sent as one ADD update, and in mode 1
 * the system state is saved only after that.
 */
package unnamed

import dralalio.launcher.core.ExtendedLauncherModel
import dralalio.launcher.savesystem.ShortcutMonitor
import dralalio.launcher.util.PackageUserId
import dralalio.launcher.util.SystemStateTracker
import dralalio.launcher.util.UniqueList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Re-reads every installed app, so that stored labels and icons are written anew: [mode] 1 after
 * a change of the system state (locale, ...), which is then stored; [mode] 2 after the icons
 * changed (icon pack, database migration).
 */
class RefreshAllAppsTask(private val model: ExtendedLauncherModel, private val mode: Int) {
    init {
        model.launch {
            val packages = withContext(Dispatchers.Default) {
                val list = UniqueList<PackageUserId>()
                for (info in model.customLauncherApps.getActivitiesForAllUsers(null)) {
                    // Each activity adds its package with its user's serial number, so a package
                    // with several activities offers the same pair more than once.
                    list.add(PackageUserId(info.componentName.packageName,
                            model.profileHelper.getSerialNumber(info.user)))
                }
                list
            }
            if (packages.isNotEmpty()) {
                model.customLauncherApps.dispatchUpdates(packages, ShortcutMonitor.UpdateType.ADD)
            }
            if (mode == 1) {
                SystemStateTracker(model).saveSystemState()
            }
        }
    }
}
