/*
 * Works out which launcher activities were added, changed, removed, disabled or hidden since the
 * app database was last written, then pushes those changes to the ShortcutMonitor. The constructor
 * starts the work at once. computeChanges runs on Dispatchers.Default: it compares the current
 * activities for all users with the stored app rows and sorts component keys into four sets plus a
 * restart flag, held in an AppChangeSet. Back in the LauncherModel scope, each non-empty set is
 * turned into package keys by convertKeys and dispatched with its own update type.
 */
package unnamed

import dralalio.launcher.core.LauncherModel
import dralalio.launcher.savesystem.ShortcutMonitor
import dralalio.launcher.util.ApplicationUtils
import dralalio.launcher.util.BinarySearchUtils
import dralalio.launcher.util.SerialComponentKey
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.PackageUserId
import dralalio.launcher.util.SpecialComponents
import dralalio.launcher.util.SystemStateTracker
import dralalio.launcher.util.UniqueList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.pm.LauncherActivityInfo
import java.util.HashMap
import java.util.HashSet

class CheckAppsChangedTask(
    private val level0: LauncherModel,
    private val customLauncherApps: ShortcutMonitor
) {
    companion object {
        /**
         * Maps each component key to its package key, so updates are dispatched by package rather
         * than by single component.
         */
        fun convertKeys(componentKeyList: Collection<SerialComponentKey>): UniqueList<PackageUserId> {
            val packageKeys = UniqueList<PackageUserId>()
            for (componentKey in componentKeyList)
                packageKeys.add(componentKey.createPackageKey())

            return packageKeys
        }
    }
    init {
        level0.launch {
            val changes = withContext(Dispatchers.Default) {
                computeChanges()
            }
            // The restart flag is written before any dispatch below runs.
            customLauncherApps.initialLoadPending = changes.isRestartRequired()
            // Empty sets are skipped, and the dispatch order is always removals, then disables,
            // then inserts, then hides.
            if (changes.getComponentKeysToRemove().isNotEmpty()) {
                customLauncherApps.dispatchUpdates(convertKeys(changes.getComponentKeysToRemove()),
                    ShortcutMonitor.UpdateType.REMOVE_DELETE)
            }
            if (changes.getComponentKeysToDisable().isNotEmpty()) {
                customLauncherApps.dispatchUpdates(convertKeys(changes.getComponentKeysToDisable()),
                    ShortcutMonitor.UpdateType.REMOVE_DISABLE)
            }
            if (changes.getComponentKeysToInsert().isNotEmpty()) {
                customLauncherApps.dispatchUpdates(convertKeys(changes.getComponentKeysToInsert()),
                    ShortcutMonitor.UpdateType.ADD)
            }
            if (changes.getComponentKeysToHide().isNotEmpty()) {
                customLauncherApps.dispatchUpdates(convertKeys(changes.getComponentKeysToHide()),
                    ShortcutMonitor.UpdateType.REMOVE_HIDE)
            }
        }
    }

    private fun computeChanges(): AppChangeSet {
        val context = level0.context
        val packageManager = context.packageManager
        val featureEnabled = FeatureFlags.isFeatureEnabled(context)
        val systemState = SystemStateTracker.getLastUpdatedDbTime(level0)
        val appUsageStats = level0.database.appDao().getAllApps()
        val profileHelper = level0.profileHelper
        val list = customLauncherApps.getActivitiesForAllUsers(null)
        val map = HashMap<SerialComponentKey, LauncherActivityInfo>(list.size)
        val componentKeysToInsert = HashSet<SerialComponentKey>()
        val componentKeysToRemove = HashSet<SerialComponentKey>()
        val componentKeysToDisable = HashSet<SerialComponentKey>()
        val componentKeysToHide = HashSet<SerialComponentKey>()
        val currentTimeMillis = System.currentTimeMillis()
        // 259200000 ms is three days and 1209600000 ms is two weeks; both cutoffs are compared
        // against each stored row's lastDuration.
        val threeDaysAgo = currentTimeMillis - 259200000
        val twoWeeksAgo = currentTimeMillis - 1209600000
        var restartRequired = false

        // Every current activity starts in the insert set except the one equal to
        // SpecialComponents.EXCLUDED, and the map lets stored rows find their live activity by
        // key.
        for (info in list) {
            val componentKey = SerialComponentKey(profileHelper, info)
            if (SpecialComponents.EXCLUDED.componentName == componentKey.componentName) {
                continue
            }
            componentKeysToInsert.add(componentKey)
            map[componentKey] = info
        }

        for (app in appUsageStats) {
            val packageName = app.packageName
            // A stored row finds its activity only when this key equals one built from a live
            // LauncherActivityInfo.
            val componentKey = SerialComponentKey(packageName, app.className, app.lastLaunch)
            val info = map[componentKey]
            // The row has no live activity, and the first matching bit decides its fate. A row
            // with both 2 and 0x100 set is only flagged for restart while the feature is off. If
            // 0x100 is set and lastDuration is one day old, that is newer than the three-day
            // cutoff, so the key lands in no set at all.
            if (info == null) {
                if ((app.launchCount and 2) == 2 && !featureEnabled) {
                    restartRequired = true
                } else if ((app.launchCount and 0x100) == 256) {
                    if (threeDaysAgo > app.lastDuration) {
                        componentKeysToHide.add(componentKey)
                    }
                } else if ((app.launchCount and 0x200) == 512) {
                    if (twoWeeksAgo > app.lastDuration) {
                        componentKeysToRemove.add(componentKey)
                    }
                } else {
                    // Rows that match none of the branches above go to the disable set with no
                    // time check.
                    componentKeysToDisable.add(componentKey)
                }
            } else {
                val totalDuration = app.totalDuration
                // A version mismatch, a first launch before the last reset time, or an external-storage
                // status differing from bit 0x80 leaves the key in the insert set. That component
                // is then dispatched as ADD.
                if (totalDuration != BinarySearchUtils.getPackageVersion(packageManager, packageName) || systemState > app.firstLaunch ||
                    ApplicationUtils.isExternalStorage(info.applicationInfo) != ((app.launchCount and 0x80) == 128)) {
                    continue
                }
                // An up-to-date row takes its key out of the insert set, so only new or changed
                // activities are dispatched as ADD.
                componentKeysToInsert.remove(componentKey)
            }
        }
        DebugLog.log("CheckAppsChangedTask: insertReplace=" + componentKeysToInsert + " disable=" + componentKeysToDisable + " hide=" + componentKeysToHide + " remove=" + componentKeysToRemove)
        // The insert set only holds keys with a live activity, while the other three only hold
        // keys without one, so no key is both inserted and removed.
        return AppChangeSet(componentKeysToInsert, componentKeysToRemove, componentKeysToDisable, componentKeysToHide, restartRequired)
    }

    fun getCustomLauncherApps(): ShortcutMonitor {
        return customLauncherApps
    }
    /**
     * The getters hand back the same HashSet instances, not copies, so changes made through them
     * alter this change set.
     */
    class AppChangeSet(
        private val componentKeysToInsert: HashSet<SerialComponentKey>,
        private val componentKeysToRemove: HashSet<SerialComponentKey>,
        private val componentKeysToDisable: HashSet<SerialComponentKey>,
        private val componentKeysToHide: HashSet<SerialComponentKey>,
        private val restartRequired: Boolean
    ) {
        fun getComponentKeysToDisable(): HashSet<SerialComponentKey> {
            return componentKeysToDisable
        }

        fun getComponentKeysToHide(): HashSet<SerialComponentKey> {
            return componentKeysToHide
        }

        fun getComponentKeysToInsert(): HashSet<SerialComponentKey> {
            return componentKeysToInsert
        }

        fun getComponentKeysToRemove(): HashSet<SerialComponentKey> {
            return componentKeysToRemove
        }

        fun isRestartRequired(): Boolean {
            return restartRequired
        }
    }
}
