package unnamed

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.SaveSystemModel
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.savesystem.ShortcutEntityFactory
import dralalio.launcher.savesystem.ShortcutMonitor
import dralalio.launcher.savesystem.sql.PackedCoordinate
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.PackageUserId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Constructing this object starts the sync right away from init. The caller gets no job handle to
 * wait on or cancel.
 */
class InsertToDBTask(mainViewModel: SaveSystemModel, customLauncherApps: ShortcutMonitor,
                     packageUserList: List<PackageUserId>) {

    private val viewModel = mainViewModel
    private val launcherApps = customLauncherApps
    private val packageUsers = packageUserList
    private val database = mainViewModel.database

    init {
        // syncPackages runs inside withContext(Dispatchers.IO). dispatchChanges runs only after it has
        // fully returned.
        viewModel.launch {
            // sync packages and add new shortcuts to db
            val syncTask = withContext(Dispatchers.IO) {
                syncPackages()
            }

            syncTask.dispatchChanges()
        }
    }

    private fun syncPackages(): ItemChangeTracker {
        val appInfoDao = database.appDao()
        val syncTask = ItemChangeTracker(viewModel)
        val removedEntities = ArrayList<Int>()
        val activityList = ArrayList<LauncherActivityInfo>()

        // load app info from db and compare
        for (packageUser in packageUsers) {
            val user = viewModel.profileHelper.userHandleFor(packageUser.userId)
            // With no user handle the activity list is empty, so every stored entity for that
            // package and user is marked as removed.
            val newActivityList = if (user != null) launcherApps.getActivities(packageUser.packageName, user) else emptyList()

            CrashReporter.log("packageUser: $packageUser activityList: $newActivityList")
            activityList.addAll(newActivityList)
            val activityInfoKeys = ArrayList<ComponentKey>(newActivityList.size)
            newActivityList.mapTo(activityInfoKeys) { ComponentKey(it) }

            // keep track of absent activities in db
            val launcherEntitiesFromDb = appInfoDao.getEntities(packageUser.packageName, packageUser.userId)

            // Keys are rebuilt for each package and user, so a stored entity is only matched
            // against activities of its own package and user.
            for (entity in launcherEntitiesFromDb) {
                val key = ComponentKey(viewModel, entity)

                // entity has no matching activity anymore
                if (!activityInfoKeys.contains(key)) removedEntities.add(entity.uid)
            }
        }

        // put deleted items to ranking and remove from db
        if (removedEntities.isNotEmpty()) {
            // Each removed uid becomes PackedCoordinate(uid, 0). This one vector drives the
            // position update, the flag update (value 1 on the packed ids) and the removal from
            // the UI.
            val removedCoordinates = ArrayList<PackedCoordinate>(removedEntities.size)

            // add obsolete entries to ranking
            removedEntities.mapTo(removedCoordinates) { PackedCoordinate(it, 0) }

            // remove obsolete entries from database
            try {
                appInfoDao.deleteByIds(removedEntities)
            } catch (e: Exception) {
                ErrorToaster.report(e)
            }
            try {
                database.itemInfoStore().deleteAll(removedCoordinates)
            } catch (e: Exception) {
                ErrorToaster.report(e)
            }
            try {
                database.layoutDao().deleteFeeds(removedCoordinates.map { it.pack() }, 1)
            } catch (e: Exception) {
                ErrorToaster.report(e)
            }

            // mark items for removal
            syncTask.removeItemInfos(removedCoordinates)
        }

        val factory = AppEntityFactory(viewModel)

        // load all available apps from system and update db state
        for (info in activityList) {
            // When createAppInfo throws, the app is reported and skipped entirely, including its
            // component shortcuts.
            val launcherInfo: AppEntity? = try {
                factory.createEntity(info, 0)
            } catch (e: Exception) {
                ErrorToaster.report(e)
                null
            }

            // Component shortcuts are processed for every created app, even if its own insert or
            // update failed.
            if (launcherInfo != null) {
                // The lookup uses package, class and userSerial. The same triple is used to read
                // the uid back after an insert.
                val foundEntity = appInfoDao.findEntity(launcherInfo.packageName, launcherInfo.className, launcherInfo.userSerial)

                if (foundEntity == null) {
                    CrashReporter.log("insert: %s", launcherInfo.label)

                    // item does not exist in db yet, insert it to db
                    try {
                        // If the uid cannot be read back, the RuntimeException is caught below and
                        // the app is not sent to the UI.
                        appInfoDao.insertEntity(launcherInfo)

                        // add item to result collection for syncing with ui
                        launcherInfo.uid = appInfoDao.findEntityId(launcherInfo.packageName, launcherInfo.className, launcherInfo.userSerial)
                                ?: throw RuntimeException("id was not updated")
                        syncTask.addItemInfo(AppItemInfo(viewModel, AppInfo2(launcherInfo)))
                    } catch (e: Exception) {
                        ErrorToaster.report(e)
                    }
                } else {
                    // apply app ranking, flags and icon state to new entity
                    launcherInfo.uid = foundEntity.uid
                    launcherInfo.addedTime = foundEntity.addedTime
                    launcherInfo.category = foundEntity.category
                    launcherInfo.storeCategory = foundEntity.storeCategory

                    // These bits are read from the stored flags. 0x20 keeps the stored label
                    // and normalized label, 0x40 keeps the stored icon, and both bits are carried
                    // into the new flags so later syncs keep them too.
                    if (foundEntity.flags and 0x300 != 0) launcherInfo.installTime = foundEntity.installTime
                    if (foundEntity.flags and 0x20 != 0) {
                        launcherInfo.flags = launcherInfo.flags or 0x20
                        launcherInfo.label = foundEntity.label
                        launcherInfo.normalizedLabel = foundEntity.normalizedLabel
                    }
                    if (foundEntity.flags and 0x40 != 0) {
                        launcherInfo.flags = launcherInfo.flags or 0x40
                        launcherInfo.icon = foundEntity.icon
                    }

                    CrashReporter.log("update: %s", launcherInfo.label)
                    CrashReporter.log("update entityOld flags: %s", foundEntity.flags)
                    CrashReporter.log("update entity flags: %s", launcherInfo.flags)

                    try {
                        // item exists, update database with new and old entity state
                        appInfoDao.update(launcherInfo)
                        // If saveSystem has no entry for this uid, it is sent as a new item.
                        // Otherwise a change is sent, flagged when the label differs.
                        val entry = viewModel.saveSystem.getAppItemInfo(launcherInfo.uid)

                        // send update for new entity
                        if (entry != null) syncTask.addChangeEntry(ItemChangeTracker.AppChange(entry, launcherInfo), launcherInfo.label != foundEntity.label)
                        else syncTask.addItemInfo(AppItemInfo(viewModel, AppInfo2(launcherInfo))) // new entity
                    } catch (e: Exception) {
                        ErrorToaster.report(e)
                    }
                }

                // add ns components
                insertComponentShortcuts(syncTask, launcherInfo)
            }
        }

        return syncTask
    }

    private fun insertComponentShortcuts(syncTask: ItemChangeTracker, appEntity: AppEntity) {
        // When this flag is set, no component shortcuts are written or reported.
        if (FeatureFlags.skipComponentShortcuts) return
        val nscInterfaceList = ShortcutParser.parseShortcuts(viewModel, ComponentName(appEntity.packageName, appEntity.className))
        CrashReporter.log("nscInterfaceList: %s", nscInterfaceList)
        val shortcutDao = database.shortcutDao()

        if (nscInterfaceList.isNotEmpty()) {
            val textNormalizer = SectionNameGenerator(viewModel)

            // add ns components to db
            for (shortcut in nscInterfaceList) {
                // Each shortcut has its own try, so one failure does not stop the rest.
                try {
                    val entity = ShortcutEntityFactory.createShortcutEntity(viewModel, textNormalizer, shortcut, false)
                    // A shortcut that already exists gets its stored state copied and goes through
                    // insert. A change is reported only if saveSystem still knows the old
                    // shortcut. New shortcuts go through save.
                    val entityOld = shortcutDao.findShortcut(entity.packageName, entity.shortcutId, entity.userId)

                    if (entityOld != null) {
                        ShortcutEntityFactory.copyEntityState(entityOld, entity)
                        entity.id = entityOld.id
                        shortcutDao.insert(entity)

                        val oldInfo = viewModel.saveSystem.findShortcutInfo(entityOld.id)
                        if (oldInfo != null) syncTask.addChangeEntry(ItemChangeTracker.ShortcutChange(oldInfo, entity), entity.label != entityOld.label)
                    } else shortcutDao.save(entity)
                } catch (e: Exception) {
                    ErrorToaster.report(e)
                }
            }
        }
    }
}
