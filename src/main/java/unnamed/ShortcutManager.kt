/*
 * Keeps the launcher's shortcut rows in step with the platform and with the Sesame backend. On
 * each show, a load runs until one is attempted: it clears and reimports rows, or refreshes them,
 * and records success in a preference flag so a full import is not repeated. The item lists built
 * here combine shortcut config entries, Sesame results, stored rows and feed items. Pinning,
 * unpinning and the results of create-shortcut activities do their database work on the IO
 * dispatcher and return an ItemChangeTracker, whose dispatchChanges runs after the background
 * block returns. The initialized field and the two preference flags are the shared state, and
 * reinitializeShortcuts is the only code here that resets them.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.SaveSystemModel
import dralalio.launcher.savesystem.ShortcutMonitor
import dralalio.launcher.savesystem.ShortcutEntityFactory
import dralalio.launcher.savesystem.sql.PackedCoordinate
import dralalio.launcher.sesame.SesameManager
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.PackageUserId
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.UniqueList
import dralalio.launcher.util.BinarySearchUtils
import dralalio.launcher.util.logError
import dralalio.launcher.util.showAndLogError
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import ninja.sesame.lib.bridge.v1.SuggestOnComplete
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Constructing an instance has side effects: the init block registers it with the model's task
 * lifecycle and assigns it as the monitor's single listener, so a later instance would take that
 * listener slot.
 */
class ShortcutManager(
    mainViewModel: SaveSystemModel,
    private val customLauncherApps: ShortcutMonitor,
) : HomeLifecycle.VisibilityListener, ShortcutMonitor.ShortcutsListener {
    val mainViewModel: SaveSystemModel = mainViewModel
    /**
     * Held in memory only, and set once a load has been started rather than when it succeeds;
     * whether a full import succeeded is kept in the preference flags.
     */
    private var initialized: Boolean = false
    private var preferences: SharedPreferences = mainViewModel.sharedPreferences
    private var sesameManager: SesameManager = SesameManager(mainViewModel)

    init {
        mainViewModel.tasks.addLifecycleListener(this)
        customLauncherApps.listener = this
    }

    /**
     * Does nothing when shortcut permission is missing, and then initialized stays false, so the
     * next onShow tries again. With permission it runs once per instance, until
     * reinitializeShortcuts clears initialized.
     */
    private fun loadShortcutsIfNeeded() {
        if (!initialized && customLauncherApps.hasShortcutPermission) {
            if (FeatureFlags.hasNougatShortcuts) {
                if (preferences.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)) {
                    // reload shortcuts to make shortcut resolutions up-to-date
                    ShortcutsChangedTask(mainViewModel, this, customLauncherApps)
                } else {
                    // delete all shortcuts in DB to initialize them again
                    loadAllShortcuts()
                }
            } else {
                // On the legacy path a set flag means nothing is reloaded, because there is no
                // refresh step like the Nougat branch has.
                val flag = preferences.getBoolean(
                    "dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false
                )
                if (!flag) {
                    loadAllShortcuts()
                }
            }
            initialized = true
        }
    }

    /**
     * Runs in the model's coroutine scope, so the caller returns at once. Either failure block
     * returns early with success still false, so no flag is written and the full import runs again
     * on a later initialization.
     */
    private fun loadAllShortcuts() {
        mainViewModel.launch {
            var success = false
            withContext(Dispatchers.IO) {
                val shortcutDao = mainViewModel.database.shortcutDao
                try {
                    // Only the rows returned for folder 0 are cleared, and an empty result skips
                    // both deletes.
                    val ids = shortcutDao.getIdsByFolder(0)
                    if (ids.isNotEmpty()) {
                        val itemInfoStore = mainViewModel.database.itemInfoStore
                        // The launch events of each removed shortcut (row 2) are deleted before
                        // its shortcut row is.
                        itemInfoStore.deleteAll(ids.map {
                            PackedCoordinate(
                                it,
                                2
                            )
                        })
                        shortcutDao.removeByIds(ids)
                    }
                } catch (ex: Exception) {
                    ex.logError()
                    return@withContext
                }
                // On Nougat and later the shortcuts come from every user profile through the
                // monitor; otherwise ShortcutParser supplies them.
                val pinnedShortcuts: List<PinnedShortcut> = if (FeatureFlags.hasNougatShortcuts) {
                    val shortcuts = ArrayList<PinnedShortcut>()
                    for (user in mainViewModel.profileHelper.userProfiles) {
                        shortcuts.addAll(customLauncherApps.getUserShortcuts(user))
                    }
                    shortcuts
                } else {
                    ShortcutParser.parseShortcuts(mainViewModel)
                }
                val textNormalizer = SectionNameGenerator(mainViewModel)
                // mapNotNull drops any shortcut the factory returns null for, so the insert gets
                // only the rows it could convert.
                val shortcuts = pinnedShortcuts.mapNotNull {
                    ShortcutEntityFactory.createShortcutEntity(mainViewModel, textNormalizer, it, false)
                }
                try {
                    shortcutDao.insertAll(shortcuts)
                } catch (ex: Exception) {
                    ex.logError()
                    return@withContext
                }
                success = true
            }
            // This runs after the IO block has finished, so success reflects both the delete and
            // the insert.
            saveInitializedFlag(
                success
            )
        }
    }

    /**
     * The database is queried on the calling thread. Config entries always come first. With Sesame
     * available, the Sesame shortcuts follow (each indexed by its position) and then the current
     * user's stored rows. Without Sesame but with permission, stored rows for every user follow.
     * Example: 3 configs, 2 Sesame shortcuts and 4 stored rows give 9 items in that order. A
     * failed query adds nothing instead of throwing.
     */
    val allItems: List<ItemInfo>
        get() {
            var result: List<ItemInfo> = customLauncherApps.getShortcutConfigs(null)
            if (sesameManager.isAvailable()) {
                result += sesameManager.getAppShortcuts().mapIndexed { index, it -> SesameItemInfo(mainViewModel, it, index) }
                result += try {
                    val shortcutDao = mainViewModel.database.shortcutDao
                    val shortcuts = shortcutDao.getByUser(mainViewModel.profileHelper.currentUserId())
                    shortcuts.map { ShortcutInfo2(mainViewModel, it) }
                } catch (ex: Exception) {
                    ex.logError()
                    emptyList()
                }
            } else if (customLauncherApps.hasShortcutPermission) {
                result += try {
                    val shortcutDao = mainViewModel.database.shortcutDao
                    val shortcuts = shortcutDao.all
                    shortcuts.map { ShortcutInfo2(mainViewModel, it) }
                } catch (ex: Exception) {
                    ex.logError()
                    emptyList()
                }
            }
            return result
        }
    val sesameShortcuts: List<SesameShortcut>
        get() = sesameManager.getRecentShortcuts()

    /**
     * The time is ignored; each show retries the load until initialized is set.
     */
    override fun onShow(time: Long) {
        loadShortcutsIfNeeded()
    }

    /**
     * External items are not pinned here but posted to the task queue as payload; any subtype not
     * matched throws.
     */
    fun pinItem(itemInfo: ItemInfo) {
        when (itemInfo) {
            is SesameItemInfo -> pinSesameShortcut(itemInfo.sesameShortcut)
            is ExternalItemInfo -> mainViewModel.tasks.postActionWithPayload(42, itemInfo)
            is ShortcutInfo2 -> pinShortcut(itemInfo)
            else -> throw SwitchCaseException(itemInfo.toString())
        }
    }

    fun pinShortcut(shortcutInfo: ShortcutInfo2) {
        changeShortcutPinnedState(shortcutInfo, true)
    }

    fun unpinShortcut(shortcutInfo: ShortcutInfo2) {
        changeShortcutPinnedState(shortcutInfo, false)
    }

    /**
     * There are three outcomes. A shortcut with type 0, bit 0x20 clear and Nougat support gets
     * either the system's disabled message (only if this app is the default launcher) or a long
     * toast telling the user to make the app the default launcher. Every other case shows the
     * generic unavailable error.
     */
    fun showShortcutErrorMessage(shortcutInfo: ShortcutInfo2) {
        val context = mainViewModel.context
        if (shortcutInfo.type == 0 && (shortcutInfo.flags and 0x20) != 0x20 && FeatureFlags.hasNougatShortcuts) {
            // Show the message the system provides for the unavailable shortcut, if there is one
            if (FeatureFlags.isDefaultLauncher(context)) {
                // Both values are read before launching, so the coroutine uses them as they were
                // at call time.
                val packageUser = shortcutInfo.packageUser
                val shortcutId = shortcutInfo.shortcutId

                mainViewModel.launch {
                    // The lookup runs on Dispatchers.Default. A shortcut that isn't found gives a
                    // null message and falls back to the generic string, as an empty message does.
                    val disabledMessage = withContext(Dispatchers.Default) {
                        val shortcut = customLauncherApps.findShortcut(
                            packageUser.packageName,
                            packageUser.userHandle,
                            shortcutId
                        )
                        shortcut?.getDisabledMessage()
                    }
                    val message = if (disabledMessage.isNullOrEmpty()) {
                        context.getString(R.string.shortcut_not_available)
                    } else disabledMessage
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(
                    context,
                    context.getString(
                        R.string.error_shortcut_not_default,
                        context.getString(R.string.app_name_untranslated)
                    ),
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            ErrorLogger.showError(
                context, R.string.error_shortcut_not_available
            )
        }
    }

    /**
     * Pins a shortcut provided by Sesame.
     */
    fun pinSesameShortcut(
        sesameShortcut: SesameShortcut,
        suggestedDestination: ComponentKey? = null,
        primaryAction: ShortcutAction = sesameShortcut.actions.first()
    ) {
        // The default primaryAction calls first(), which throws NoSuchElementException when the
        // Sesame shortcut has no actions. A non-null result is backed by a platform shortcut; if
        // that shortcut is not already pinned, its stored row is looked up and pinned through
        // pinShortcut, and nothing happens when no row matches.
        val shortcut = sesameManager.createShortcut(customLauncherApps, sesameShortcut)
        if (shortcut != null) {
            if (shortcut.isPinned) {
                RuntimeException("Shortcut is already pinned").showAndLogError(mainViewModel.context)
                return
            }
            mainViewModel.launch {
                val result = withContext(Dispatchers.IO) {
                    val shortcutEntity = mainViewModel.database.shortcutDao.findShortcut(
                        shortcut.packageName,
                        shortcut.shortcutId,
                        shortcut.userId
                    )
                    shortcutEntity?.let { ShortcutInfo2(mainViewModel, shortcutEntity) }
                }
                if (result != null) {
                    // pinShortcut starts its own coroutine, so this one finishes without waiting
                    // for the pin.
                    pinShortcut(result)
                }
            }
        } else {
            // No platform shortcut exists here, so a flagged row is built from the Sesame data,
            // suggestedDestination and primaryAction, and stored directly.
            mainViewModel.launch {
                withContext(Dispatchers.IO) {
                    val result = ItemChangeTracker(mainViewModel)
                    val dao = mainViewModel.database.shortcutDao

                    try {
                        val entity = ShortcutEntityFactory.createFromSesameShortcut(mainViewModel, SectionNameGenerator(mainViewModel), sesameShortcut, suggestedDestination, primaryAction)
                        ShortcutEntityFactory.setFlagged(entity, true)
                        dao.insert(entity)

                        // The row's id is read back by package, class and key so the ShortcutInfo2
                        // carries it. A missing id throws into the catch, which logs the error,
                        // and the empty tracker is still dispatched.
                        val id = dao.findIdByComponent(
                            entity.packageName, entity.className,
                            entity.key
                        )
                            ?: throw IllegalStateException("id is null")

                        entity.id = id

                        val info = ShortcutInfo2(mainViewModel, entity)
                        result.addItemInfo(info)
                    } catch (ex: Exception) {
                        ErrorLogger.log(ex)
                    }

                    result
                }.dispatchChanges()
            }
        }
    }

    /**
     * Returns null when Sesame is unavailable, and onComplete is then never passed on.
     */
    fun searchShortcuts(query: String, onComplete: SuggestOnComplete?): SearchResults? {
        if (sesameManager.isAvailable())
            return sesameManager.search(query, onComplete)
        return null
    }

    /**
     * Stored rows are keyed by the profile's serial number rather than by the UserHandle. Example
     * for an app with Sesame available: 2 stored rows, 3 Sesame shortcuts and a feed with 1 item
     * give [feed item, 2 rows, 3 Sesame items]. For a ShortcutInfo2 only feed items are returned,
     * and any other type gets an empty list.
     */
    fun getItemsFor(itemInfo: ItemInfo): List<ItemInfo> {
        val isSesameBackupEnabled = sesameManager.isAvailable()

        return when (itemInfo) {
            is AppItemInfo -> {
                val component = itemInfo.component
                val userId = mainViewModel.profileHelper.getSerialNumber(component.userHandle)
                val database = mainViewModel.database

                val fetchedShortcuts: List<ItemInfo>
                // The Sesame branch also needs the component's profile to be available; otherwise
                // only findByComponent rows are used.
                if (sesameManager.isAvailable()
                    && isSesameBackupEnabled
                    && mainViewModel.profileHelper.isAvailable(component.userHandle)
                ) {
                    val registeredShortcuts = try {
                        val shortcuts = database.shortcutDao.findAllByComponent(
                            component.packageName,
                            component.className,
                            userId
                        )
                        shortcuts.map { ShortcutInfo2(mainViewModel, it) }
                    } catch (ex: Exception) {
                        ex.logError()
                        emptyList()
                    }
                    val sesameShortcuts =
                        sesameManager.getComponentShortcuts(component.componentName)
                            .mapIndexed { index, it -> SesameItemInfo(mainViewModel, it, index) }
                    fetchedShortcuts =
                        if (registeredShortcuts.isNotEmpty()) registeredShortcuts + sesameShortcuts else sesameShortcuts
                } else {
                    fetchedShortcuts = try {
                        val shortcuts = database.shortcutDao.findByComponent(
                            component.packageName,
                            component.className,
                            userId
                        )
                        shortcuts.map {
                            ShortcutInfo2(mainViewModel, it)
                        }
                    } catch (ex: Exception) {
                        ex.logError()
                        emptyList()
                    }
                }
                if (!isSesameBackupEnabled) {
                    return fetchedShortcuts
                }
                // When createFeedForItem returns null, the fetched shortcuts are returned without
                // feed items.
                val provider =
                    mainViewModel.feedManager.createFeedForItem(itemInfo) ?: return fetchedShortcuts
                val backupShortcuts = provider.items
                backupShortcuts + fetchedShortcuts
            }
            is ShortcutInfo2 -> {
                if (!isSesameBackupEnabled) {
                    return emptyList()
                }
                val provider = mainViewModel.feedManager.createFeedForItem(itemInfo)
                if (provider != null) {
                    return provider.items
                }
                emptyList()
            }
            else -> listOf()
        }
    }


    /**
     * When pinnedState is 0 on Nougat and later, only the system pin state is changed here and no
     * tracker is dispatched. Any other shortcut is handled in the database: pinning flags and
     * saves the row, and unpinning deletes its data.
     */
    private fun changeShortcutPinnedState(info: ShortcutInfo2, state: Boolean) {
        mainViewModel.launch {

            if (info.pinnedState == 0 && FeatureFlags.hasNougatShortcuts) {
                withContext(Dispatchers.IO) {
                    val data = info.packageUser
                    customLauncherApps.pinShortcut(data, info.shortcutId, state)
                }
            } else {
                val result = withContext(Dispatchers.IO) {
                    val result = ItemChangeTracker(mainViewModel)
                    val shortcutsDao = mainViewModel.database.shortcutDao

                    try {

                        if (state) {
                            // When the row no longer exists, the tracker comes back empty and
                            // dispatching it changes nothing.
                            val entity = shortcutsDao.getById(info.info.id) ?: return@withContext result
                            ShortcutEntityFactory.setFlagged(entity, state)

                            shortcutsDao.save(entity)

                            result.addItemInfo(
                                info
                            )
                        } else {
                            val itemId = info.info
                            val database = mainViewModel.database
                            val itemInfoStore = database.itemInfoStore
                            // The item info and the layout feed entries are deleted before the
                            // shortcut row, and the removal is recorded only after all three
                            // deletes succeed.
                            itemInfoStore.deleteItem(itemId.column, itemId.row)

                            val positionDao = database.layoutDao()
                            positionDao.deleteFeeds(listOf(itemId.pack()), 1)
                            shortcutsDao.deleteById(itemId.id)

                            result.removeItemInfo(
                                itemId
                            )
                        }

                    } catch (ex: Exception) {
                        // Whatever the tracker had recorded before an exception is still
                        // dispatched.
                        ErrorLogger.log(
                            ex
                        )
                    }

                    result
                }
                result.dispatchChanges()
            }
        }
    }

    /**
     * The key chosen matches the one loadShortcutsIfNeeded reads on the same platform. apply()
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    private fun saveInitializedFlag(success: Boolean) {
        if (success) {
            preferences.edit().putBoolean(
                if (FeatureFlags.hasNougatShortcuts) "dralalio.launcher.key.N_SHORTCUTS_INITIALIZED" else "dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED",
                true
            ).apply()
        }
    }


    /**
     * The changed package and user pairs are reprocessed by ItemInitializer on IO, and its tracker
     * is dispatched when it returns.
     */
    override fun onShortcutsUpdated(packageUserList: UniqueList<PackageUserId>) {
        DebugLog.log("onNShortcutsChanged: %s", packageUserList)

        mainViewModel.launch {
            val result = withContext(Dispatchers.IO) {
                ItemInitializer(mainViewModel, customLauncherApps, packageUserList).run()
            }
            result.dispatchChanges()
        }
    }

    /**
     * The config intent sender is used only when pin-item requests are supported, the item belongs
     * to a user other than the current one, and the item is a Pin, which also smart-casts it so
     * pinItem can be read. Every other case starts ACTION_CREATE_SHORTCUT on the item's component.
     * Both paths use request code 5402, which onActivityResult consumes.
     */
    fun requestShortcutCreation(activity: Activity, itemInfo: ExternalItemInfo) {
        if (FeatureFlags.hasPinItemRequests
            && itemInfo.packageUser.userHandle != mainViewModel.profileHelper.currentUserHandle()
            && itemInfo is ExternalItemInfo.Pin
        ) {
            val intentSender = customLauncherApps.getShortcutConfigIntent(itemInfo.pinItem)
            try {
                // Only SendIntentException is caught on this path.
                activity.startIntentSenderForResult(
                    intentSender,
                    5402,
                    null,
                    0,
                    0,
                    0
                )
            } catch (e: IntentSender.SendIntentException) {
                ErrorLogger.showLaunchError(activity)
            }
        } else {
            val intent = Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(itemInfo.componentKey.componentName)
            try {
                activity.startActivityForResult(intent, 5402)
            } catch (ex: ActivityNotFoundException) {
                ErrorLogger.showLaunchError(activity)
            } catch (ex: SecurityException) {
                ex.showAndLogError(activity)
            }
        }
    }

    /**
     * Returns true for request code 5402 whatever the result code, which marks it as handled, and
     * false for any other code.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            5402 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (FeatureFlags.hasPinItemRequests) {
                        val pinItemRequest = BinarySearchUtils.getPinItemRequest(data)

                        pinItemRequest?.let { request ->
                            if (request.requestType == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT && request.isValid) {
                                request.accept()
                            } else {
                                IllegalArgumentException(
                                    "Pin item request invalid. Type: " +
                                            "${request.requestType}, isValid: ${request.isValid}"
                                ).showAndLogError(mainViewModel.context)
                            }
                        }
                    }

                    // Called for every OK result with data, including after a pin request has been
                    // accepted above.
                    pinLegacyShortcut(data)
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * A result without a valid EXTRA_SHORTCUT_INTENT returns an empty tracker, which is still
     * dispatched. Otherwise the entity is built from the whole result intent, stored flagged, and
     * given its generated id by key before ShortcutInfo2 wraps it.
     */
    fun pinLegacyShortcut(data: Intent) {
        mainViewModel.launch {
            withContext(Dispatchers.IO) {
                val result = ItemChangeTracker(mainViewModel)
                val shortcutIntent =
                    data.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)

                if (!BinarySearchUtils.isValidShortcut(shortcutIntent)) return@withContext result

                val dao = mainViewModel.database.shortcutDao

                try {

                    val entity = ShortcutEntityFactory.createFromIntent(mainViewModel, SectionNameGenerator(mainViewModel), data)
                    ShortcutEntityFactory.setFlagged(entity, true)
                    dao.insert(entity)

                    val id = dao.findIdByKey(entity.key) ?: throw IllegalStateException("id is null")
                    entity.id = id

                    val info = ShortcutInfo2(mainViewModel, entity)
                    result.addItemInfo(info)
                } catch (ex: Exception) {
                    ErrorLogger.log(ex)
                }

                result
            }.dispatchChanges()
        }
    }

    fun registerSesameShortcut(sesameShortcut: SesameShortcut) {
        sesameManager.runShortcut(sesameShortcut)
    }

    /**
     * The monitor's result is returned unchanged.
     */
    fun startShortcut(packageName: String, id: String, sourceBounds: Rect?, startActivityOptions: Bundle?, user: UserHandle): Boolean = customLauncherApps.startShortcut(packageName, id, sourceBounds, startActivityOptions, user)

    /**
     * The Sesame manager both applies the new value and decides the returned result.
     */
    fun handlePreferenceChange(newValue: Boolean, preference: de.Maxr1998.modernpreferences.preferences.TwoStatePreference): Boolean =
        sesameManager.setIntegration(newValue, preference)

    fun handleSesameIntent(intent: Intent) {
        sesameManager.startIntent(intent)
    }

    /**
     * Both flags are cleared, so whichever path runs next does a full import. Because apply()
     * updates memory before loadShortcutsIfNeeded reads it, a Nougat device sees false and calls
     * loadAllShortcuts rather than the refresh.
     */
    fun reinitializeShortcuts() {
        val editor = preferences.edit()
        editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        editor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)
        editor.apply()

        initialized = false
        loadShortcutsIfNeeded()
    }

    fun release() {

    }

    fun onModelDestroyed() {

    }
}
