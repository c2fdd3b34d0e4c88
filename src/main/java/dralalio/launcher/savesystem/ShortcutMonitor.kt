/*
 * Connects the launcher's save-system model to the platform LauncherApps service. The monitor
 * registers itself as a LauncherApps callback when it is built, and unregisters when the model
 * reports that it was destroyed. Package callbacks become PackageUserId lists keyed by the
 * profile's serial number, and UpdateType picks one of four task classes to receive them; the
 * exception is the first onPackagesAvailable after initialLoadPending is set, which runs
 * CheckAppsChangedTask instead. Shortcut-change callbacks collect in a shared pending list that
 * goes to the listener in one batch a second after the first change. The query methods wrap
 * getShortcuts and getActivityList, and they turn permission or state errors into empty results.
 */
package dralalio.launcher.savesystem

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.LauncherApps.ShortcutQuery
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.os.UserHandle
import android.widget.Toast

import dralalio.launcher.R
import dralalio.launcher.core.ModelDestroyedListener
import dralalio.launcher.core.SaveSystemModel
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.PackageUser
import dralalio.launcher.util.PackageUserId
import dralalio.launcher.util.UniqueList

import unnamed.CheckAppsChangedTask
import unnamed.DebugLog
import unnamed.ErrorLogger
import unnamed.ExternalItemInfo
import unnamed.InsertToDBTask
import unnamed.ItemInfo
import unnamed.PinnedShortcut
import unnamed.RemoveDeleteTask
import unnamed.RemoveDisableTask
import unnamed.RemoveHideTask
import unnamed.ShortcutItemInfo

/**
 * Watches LauncherApps callbacks for package and shortcut changes and queries shortcuts.
 */
class ShortcutMonitor(private val level: SaveSystemModel) : LauncherApps.Callback(), ModelDestroyedListener {
    // Dynamic, pinned and manifest shortcuts
    private val queryFlags = ShortcutQuery.FLAG_MATCH_DYNAMIC or ShortcutQuery.FLAG_MATCH_PINNED or
            ShortcutQuery.FLAG_MATCH_MANIFEST
    private val context: Context = level.context
    private val launcherApps: LauncherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

    /**
     * Receives each batch of changed packages; while it is null, batches are still collected and
     * then discarded.
     */
    var listener: ShortcutsListener? = null
    /**
     * Set from outside; while true, the next onPackagesAvailable clears it and runs
     * CheckAppsChangedTask instead of dispatching an ADD update for those packages.
     */
    var initialLoadPending = false

    /**
     * Null when no batch is waiting; the first change creates it, and the delayed runnable in
     * onShortcutsChanged clears it.
     */
    private var pendingShortcutChanges: UniqueList<PackageUserId>? = null

    init {
        level.addModelDestroyedListener(this)
        launcherApps.registerCallback(this)
    }

    /**
     * Key fields of the shortcuts of every user profile.
     */
    val allShortcuts: List<PinnedShortcut>
        get() {
            // Key fields only, so each returned shortcut carries its identifying fields rather
            // than full details.
            val flags = queryFlags or ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY

            val users = level.profileHelper.userProfiles
            // With a single profile the result of that one query is returned directly, without
            // copying it into a new list.
            if (users.size == 1) {
                return queryShortcuts(flags, null, users.single(), null, null)
            }

            val shortcuts = ArrayList<PinnedShortcut>()
            for (user in users) {
                shortcuts += queryShortcuts(flags, null, user, null, null)
            }
            return shortcuts
        }

    override fun onPackageAdded(packageName: String, user: UserHandle) {
        DebugLog.log("onPackageAdded: $packageName user: $user isDefaultUser: ${user == Process.myUserHandle()}")
        // Both added and changed packages take the ADD path, which hands InsertToDBTask this
        // monitor as well as the model.
        dispatchSingleUpdate(PackageUserId(packageName, level.profileHelper.getSerialNumber(user)), UpdateType.ADD)
    }

    override fun onPackageChanged(packageName: String, user: UserHandle) {
        DebugLog.log("onPackageChanged: $packageName")
        dispatchSingleUpdate(PackageUserId(packageName, level.profileHelper.getSerialNumber(user)), UpdateType.ADD)
    }

    override fun onPackageRemoved(packageName: String, user: UserHandle) {
        DebugLog.log("onPackageRemoved: $packageName")
        // Removal is dispatched as REMOVE_HIDE, not REMOVE_DELETE, so this callback never reaches
        // RemoveDeleteTask.
        dispatchSingleUpdate(PackageUserId(packageName, level.profileHelper.getSerialNumber(user)),
                UpdateType.REMOVE_HIDE)
    }

    override fun onPackagesAvailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
        DebugLog.log("onPackagesAvailable: ${packageNames.contentToString()}")
        if (initialLoadPending) {
            initialLoadPending = false
            CheckAppsChangedTask(level, this)
        } else {
            dispatchPackagesUpdate(packageNames, user, UpdateType.ADD)
        }
    }

    /**
     * Only logged; no update is dispatched for packages that become unavailable.
     */
    override fun onPackagesUnavailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
        DebugLog.log("onPackagesUnavailable: ${packageNames.contentToString()}")
    }

    override fun onPackagesSuspended(packageNames: Array<String>, user: UserHandle) {
        super.onPackagesSuspended(packageNames, user)
        DebugLog.log("onPackagesSuspended: ${packageNames.contentToString()}")
        // Suspension and unsuspension are both dispatched as ADD, the same path as a changed
        // package.
        dispatchPackagesUpdate(packageNames, user, UpdateType.ADD)
    }

    override fun onPackagesUnsuspended(packageNames: Array<String>, user: UserHandle) {
        super.onPackagesUnsuspended(packageNames, user)
        DebugLog.log("onPackagesUnsuspended ${packageNames.contentToString()}")
        dispatchPackagesUpdate(packageNames, user, UpdateType.ADD)
    }

    private fun dispatchPackagesUpdate(packageNames: Array<String>, user: UserHandle, updateType: UpdateType) {
        // Every package in one callback shares the user's serial number, so it is looked up once
        // for the whole array.
        val serialNo = level.profileHelper.getSerialNumber(user)
        val users = UniqueList<PackageUserId>(packageNames.size)
        for (pkg in packageNames) {
            users.add(PackageUserId(pkg, serialNo))
        }
        dispatchUpdates(users, updateType)
    }

    private fun dispatchSingleUpdate(pkgUser: PackageUserId, updateType: UpdateType) {
        dispatchUpdates(listOf(pkgUser), updateType)
    }

    /**
     * The task objects are created only for their side effects and are not kept; of the four, only
     * ADD passes this monitor along.
     */
    fun dispatchUpdates(packages: List<PackageUserId>, updateType: UpdateType) {
        when (updateType) {
            UpdateType.ADD -> InsertToDBTask(level, this, packages)
            UpdateType.REMOVE_HIDE -> RemoveHideTask(level, packages)
            UpdateType.REMOVE_DISABLE -> RemoveDisableTask(level, packages)
            UpdateType.REMOVE_DELETE -> RemoveDeleteTask(level, packages)
        }
    }

    override fun onShortcutsChanged(packageName: String, shortcuts: List<ShortcutInfo?>, user: UserHandle) {
        super.onShortcutsChanged(packageName, shortcuts, user)

        // With shortcuts disabled, changes are dropped outright and no batch or timer is started.
        if (!FeatureFlags.shortcutsEnabled) {
            return
        }

        pendingShortcutChanges = pendingShortcutChanges ?: UniqueList()
        // A timer is posted only when add accepts the entry and the list then holds exactly one
        // element. Example: changes for A and then B within a second; A brings the size to 1 and
        // posts the timer, B brings it to 2 and posts nothing, so both arrive in one batch.
        if (pendingShortcutChanges!!.add(PackageUserId(packageName, level.profileHelper.getSerialNumber(user)))
                && pendingShortcutChanges!!.size == 1) {
            // Collect changed packages and hand them to the listener in one batch after a delay
            val handler = Handler()
            handler.postDelayed({
                pendingShortcutChanges?.let {
                    listener?.onShortcutsUpdated(it)
                }
                // Resetting to null makes the next change start a new list and a new one-second
                // timer.
                pendingShortcutChanges = null
            }, 1000L)
        }
    }

    override fun onModelDestroyed() {
        try {
            // A failure here is reported to ErrorLogger instead of escaping from the destroy
            // notification.
            launcherApps.unregisterCallback(this)
        } catch (e: Exception) {
            ErrorLogger.showError(e)
        }
    }

    /**
     * Like [LauncherApps.hasShortcutHostPermission]; always true when [FeatureFlags.shortcutsEnabled] is off.
     */
    val hasShortcutPermission: Boolean
        get() {
            // With shortcuts disabled the permission is treated as granted, so callers never block
            // on it.
            if (!FeatureFlags.shortcutsEnabled) {
                return true
            }

            try {
                return launcherApps.hasShortcutHostPermission()
            } catch (e: SecurityException) {
                ErrorLogger.reportError(e, "Failed to make shortcut manager call")
            } catch (e: IllegalStateException) {
                ErrorLogger.reportError(e, "Failed to make shortcut manager call")
            }
            // Reached only after one of the two caught exceptions, which counts as no permission.
            return false
        }

    fun startActivity(key: ComponentKey, sourceBounds: Rect?, options: Bundle?) {
        // Nothing is caught here; any launch failure propagates to the caller, unlike
        // showAppDetails.
        launcherApps.startMainActivity(key.componentName, key.userHandle, sourceBounds, options)
    }

    /**
     * Get the pinned shortcuts for a package and user.
     */
    fun getPinnedShortcuts(packageName: String?, user: UserHandle): List<PinnedShortcut> {
        // Only pinned shortcuts match; with a null packageName the query covers every package for
        // that user.
        val flags = ShortcutQuery.FLAG_MATCH_PINNED
        return queryShortcuts(flags, packageName, user, null, null)
    }

    fun getShortcuts(packageName: String, user: UserHandle): List<PinnedShortcut> {
        return queryShortcuts(queryFlags, packageName, user, null, null)
    }

    fun showAppDetails(key: ComponentKey, sourceBounds: Rect?, options: Bundle?) {
        try {
            launcherApps.startAppDetailsActivity(key.componentName, key.userHandle, sourceBounds, options)
        } catch (se: SecurityException) {
            // A SecurityException and a missing activity both show the same short toast and are
            // not rethrown.
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
        } catch (anfe: ActivityNotFoundException) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    fun getUserShortcuts(user: UserHandle): List<PinnedShortcut> {
        return queryShortcuts(queryFlags, null, user, null, null)
    }

    fun findShortcut(packageName: String, user: UserHandle?, id: String): PinnedShortcut? {
        // A null user yields null without querying.
        if (user == null) {
            return null
        }
        // The id list narrows the query to that single shortcut, so at most the first match is
        // returned.
        return queryShortcuts(queryFlags, packageName, user, null, listOf(id)).firstOrNull()
    }

    /**
     * Leaving packageName null lists launchable activities of every package in every profile.
     */
    fun getActivitiesForAllUsers(packageName: String? = null): List<LauncherActivityInfo> {
        val users = level.profileHelper.userProfiles
        if (users.size == 1) {
            return getActivities(packageName, users.single())
        }

        val activities = ArrayList<LauncherActivityInfo>()
        for (user in users) {
            activities += getActivities(packageName, user)
        }
        return activities
    }

    fun findActivity(key: ComponentKey): LauncherActivityInfo? {
        val componentName = key.componentName
        // Lists the package's activities for that user and keeps the first one whose full
        // component name matches, or null if none does.
        return getActivities(componentName.packageName, key.userHandle).firstOrNull {
            it.componentName == componentName
        }
    }

    fun getActivities(packageName: String?, user: UserHandle?): List<LauncherActivityInfo> {
        // A null user returns an empty list without calling the service.
        if (user == null) {
            return emptyList()
        }
        return launcherApps.getActivityList(packageName, user)
    }

    private fun queryShortcuts(queryFlags: Int, packageName: String?, user: UserHandle, cn: ComponentName?, ids: List<String>?): List<PinnedShortcut> {
        val query = ShortcutQuery()
        query.setQueryFlags(queryFlags)

        // Activity and id filters are set only together with a package, so with a null packageName
        // the cn and ids arguments have no effect.
        if (packageName != null) {
            query.setPackage(packageName)
            query.setActivity(cn)
            query.setShortcutIds(ids)
        }

        var shortcuts: List<ShortcutInfo>? = null
        try {
            shortcuts = launcherApps.getShortcuts(query, user)
        } catch (e: SecurityException) {
            // ignore
        } catch (e: IllegalStateException) {
            // ignore
        }

        // A caught exception, or a null result from the service, both become an empty list.
        if (shortcuts == null) {
            return emptyList()
        }

        val shortcutInfo = ArrayList<PinnedShortcut>(shortcuts.size)
        for (shortcut in shortcuts) {
            // Each ShortcutInfo is wrapped together with the model and this monitor.
            shortcutInfo.add(ShortcutItemInfo(level, this, shortcut))
        }
        return shortcutInfo
    }

    fun getShortcutIcon(info: ShortcutInfo, density: Int): Drawable? {
        try {
            return launcherApps.getShortcutIconDrawable(info, density)
        } catch (e: Exception) {
            DebugLog.log(e)
            return null
        }
    }

    fun startShortcut(packageName: String, id: String, sourceBounds: Rect?, startActivityOptions: Bundle?, user: UserHandle): Boolean {
        try {
            launcherApps.startShortcut(packageName, id, sourceBounds, startActivityOptions, user)
            // True only when the service call returned without throwing; each caught failure shows
            // the start-error message and returns false.
            return true
        } catch (e: SecurityException) {
            ErrorLogger.showStartError(context)
        } catch (e: IllegalStateException) {
            ErrorLogger.showStartError(context)
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.showStartError(context)
        }
        return false
    }

    fun pinShortcut(packageUser: PackageUser, id: String, newIsPin: Boolean) {
        val packageName = packageUser.packageName
        // Without a user handle the call does nothing.
        val user = packageUser.userHandle ?: return

        // pinShortcuts sets the whole pinned list for the package, so the current pinned IDs are
        // read first and then edited.
        val pinned = getPinnedShortcuts(packageName, user).map { it.shortcutId }.toMutableList()
        if (newIsPin) {
            pinned += id
        } else {
            // Removes the first occurrence; if the id is not pinned, the list is sent unchanged.
            pinned.remove(id)
        }

        try {
            launcherApps.pinShortcuts(packageName, pinned, user)
        } catch (e: SecurityException) {
            DebugLog.logError(e)
        } catch (e: IllegalStateException) {
            DebugLog.logError(e)
        }
    }

    /**
     * Returns the shortcut configuration activities, optionally limited to one package and user.
     */
    fun getShortcutConfigs(packageUser: PackageUser?): List<ItemInfo> {
        val pm = context.packageManager
        if (FeatureFlags.multiUserEnabled) {
            val myUser = level.profileHelper.currentUserHandle()
            val infos = ArrayList<ItemInfo>()

            val packageName = packageUser?.packageName
            // A null packageUser scans every profile; otherwise only its own user is scanned, or
            // none if its handle is null.
            for (user in if (packageUser == null) level.profileHelper.userProfiles else listOfNotNull(packageUser.userHandle)) {
                val myUserSelected = myUser == user

                val configActivities = launcherApps.getShortcutConfigActivityList(packageName, user)
                for ((index, configActivity) in configActivities.withIndex()) {
                    // Config activities from the current user are always kept; those from other
                    // profiles are kept only when their app targets Android O or later.
                    if (myUserSelected || configActivity.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.O) {
                        // The index is the position within this user's list, so it starts again at
                        // 0 for each profile.
                        infos += ExternalItemInfo.FromLauncherActivityInfo(level, configActivity, index)
                    }
                }
            }
            return infos
        } else if (packageUser == null || packageUser.userHandle == level.profileHelper.currentUserHandle()) {
            val infos = ArrayList<ItemInfo>()
            // Finds the activities that handle ACTION_CREATE_SHORTCUT through PackageManager
            // instead of LauncherApps.
            val primary = pm.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0)
            for ((index, configActivity) in primary.withIndex()) {
                // Filters by package name here, since the intent query covers all packages.
                if (packageUser == null || packageUser.packageName == configActivity.activityInfo.packageName) {
                    infos += ExternalItemInfo.FromActivityInfo(level, configActivity.activityInfo, pm, index)
                }
            }
            return infos
        }
        return emptyList()
    }

    fun getShortcutConfigIntent(info: LauncherActivityInfo): IntentSender? {
        var intentSender: IntentSender? = null
        try {
            // A SecurityException leaves the result null.
            intentSender = launcherApps.getShortcutConfigActivityIntent(info)
        } catch (e: SecurityException) {
        }

        return intentSender
    }

    /**
     * Picks which task dispatchUpdates creates: InsertToDBTask, RemoveDisableTask, RemoveHideTask
     * or RemoveDeleteTask.
     */
    enum class UpdateType {
        ADD,
        REMOVE_DISABLE,
        REMOVE_HIDE,
        REMOVE_DELETE
    }

    interface ShortcutsListener {
        /**
         * Called on the handler's thread with the batched list, which this monitor drops right
         * after the call.
         */
        fun onShortcutsUpdated(updates: UniqueList<PackageUserId>)
    }
}
