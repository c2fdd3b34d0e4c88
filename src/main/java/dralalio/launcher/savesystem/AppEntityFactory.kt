/*
 * Builds and updates AppEntity records for launcher activities. createEntity fills in package,
 * user serial, flag bits, times, category and a priority, then loads the label and icon. The other
 * public methods change the label, icon, pin and hidden state of existing entities. Each factory
 * captures one wall-clock timestamp, the icon pack with its decorator, and an AppCategoryIndex at
 * construction, so every time it writes comes from that single value. Flag bit 0x20 stops a custom
 * label from being replaced, and bit 0x40 makes ensureIcon skip reloading.
 */
package dralalio.launcher.savesystem

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.provider.AlarmClock
import android.provider.MediaStore
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.util.ApplicationUtils
import dralalio.launcher.util.BinarySearchUtils
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.SpecialComponents
import com.google.android.gms.common.util.ArrayUtils
import unnamed.AppEntity
import unnamed.SectionNameGenerator

/**
 * componentKeys gives an explicit priority order for createEntity, and fixedTime is the threshold
 * touchUsage compares against.
 */
class AppEntityFactory(private val mainViewModel: LauncherModel, private val componentKeys: List<ComponentKey>? = null, private val fixedTime: Long = -1L, private val textNormalizer: SectionNameGenerator = SectionNameGenerator(mainViewModel)) {

    private val packageManager = mainViewModel.context.packageManager
    private val iconPack = mainViewModel.iconManager.getIconPack()
    private val iconDecorator = iconPack?.createDecorator(mainViewModel)
    /**
     * Built eagerly, so constructing a factory runs all 19 package manager category queries at
     * once.
     */
    private val appCategoryIndex = AppCategoryIndex(mainViewModel.context, packageManager)
    private val useRoundIcons = mainViewModel.iconManager.getUseRoundIcons()
    /**
     * Captured once, so all entities touched by the same factory get an identical time value.
     */
    private val timestamp = System.currentTimeMillis()

    /**
     * Reloads the icon unless bit 0x40 is set, and bumps lastUpdatedTime only when that returns
     * true.
     */
    fun updateEntity(activityInfo: LauncherActivityInfo, appEntity: AppEntity) {
        val changed = ensureIcon(activityInfo, appEntity)
        if (changed) touchUsage(appEntity)
    }

    /**
     * Reapplies the activity label unless a custom label is set, then always touches the usage
     * time.
     */
    fun refreshEntity(activityInfo: LauncherActivityInfo, appEntity: AppEntity) {
        ensureLabel(activityInfo, appEntity)
        touchUsage(appEntity)
    }

    /**
     * With the default fixedTime of -1 nearly any time passes; with fixedTime 1000, a
     * lastUpdatedTime of 900 is kept and 1200 becomes the factory timestamp.
     */
    private fun touchUsage(appEntity: AppEntity) {
        if (appEntity.lastUpdatedTime >= fixedTime) appEntity.lastUpdatedTime = timestamp
    }

    /**
     * A null newLabel clears the custom-label bit and restores the activity label; otherwise the
     * bit is set so later ensureLabel calls leave the given text alone.
     */
    fun updateLabel(activityInfo: LauncherActivityInfo, appEntity: AppEntity, newLabel: CharSequence?) {
        if (newLabel == null) {
            appEntity.flags = appEntity.flags and 0x20.inv()
            ensureLabel(activityInfo, appEntity)
        }
        else {
            appEntity.flags = appEntity.flags or 0x20
            appEntity.label = newLabel.toString()
            appEntity.normalizedLabel = textNormalizer.toSectionName(newLabel)
        }
    }

    fun setPinnedFlag(appEntity: AppEntity, value: Boolean) {
        appEntity.flags = if (value) appEntity.flags or 0x200 else appEntity.flags and 0x200.inv()
        // Pinning or unpinning also overwrites installTime and lastUpdatedTime with the factory
        // timestamp.
        appEntity.installTime = timestamp
        appEntity.lastUpdatedTime =  timestamp
    }

    /**
     * Like setPinnedFlag but on bit 0x100, and it also resets installTime and lastUpdatedTime.
     */
    fun setHiddenFlag(appEntity: AppEntity, value: Boolean) {
        appEntity.flags = if (value) appEntity.flags or 0x100 else appEntity.flags and 0x100.inv()
        appEntity.installTime = timestamp
        appEntity.lastUpdatedTime =  timestamp
    }

    /**
     * A set 0x40 bit counts as success without loading, so an icon passed in once is never
     * replaced by the refresh path.
     */
    private fun ensureIcon(activity: LauncherActivityInfo, appEntity: AppEntity) = if (appEntity.flags and 0x40 == 0x40) true else loadIcon(activity, appEntity, null)

    /**
     * Returns false only when bit 0x20 already holds a custom label; a null activity label is
     * stored as an empty string.
     */
    private fun ensureLabel(activity: LauncherActivityInfo, appEntity: AppEntity) = if (appEntity.flags and 0x20 == 0x20) false else {
        val label = (activity.label ?: "").toString()
        appEntity.label = label
        appEntity.normalizedLabel = textNormalizer.toSectionName(label)
        true
    }

    /**
     * Bit 0x40 is set or cleared before loading, so it reflects whether a prefetched icon was
     * given even if loading then fails.
     */
    fun loadIcon(activityInfo: LauncherActivityInfo, appEntity: AppEntity, prefetchedIcon: Drawable?): Boolean {
        appEntity.flags = if (prefetchedIcon != null) (appEntity.flags or 0x40) else (appEntity.flags and 0x40.inv())
        // Returns false when the icon manager yields nothing or no icon data, leaving the previous
        // icon on the entity.
        val iconData = mainViewModel.iconManager.loadActivityIcon(activityInfo, iconPack, iconDecorator, prefetchedIcon, useRoundIcons) ?: return false
        appEntity.icon = iconData.iconData ?: return false
        appEntity.iconColor = iconData.iconHash
        return true
    }

    fun createEntity(activityInfo: LauncherActivityInfo, screen: Int): AppEntity? {
        val applicationInfo = activityInfo.applicationInfo
        val componentName = activityInfo.componentName
        val componentKey = ComponentKey(activityInfo)
        val userSerial = mainViewModel.profileHelper.getUserSerial(componentKey.userHandle)
        val isSystemApp = applicationInfo.isSystemApp()

        // The excluded special component yields null rather than an exception.
        if (SpecialComponents.EXCLUDED.componentName == componentName) return null

        // The game flag takes precedence over intent categories, and category 8 is never produced
        // by the index because its list is empty.
        val appCategory = if (applicationInfo.isGame()) 8 else appCategoryIndex.indexOf(componentName)
        val flags = (if (isSystemApp) 0x8 else 0) or
                (if (applicationInfo.isLargeHeap()) 0x2 else 0) or
                (if (ApplicationUtils.isExternalStorage(applicationInfo)) 0x80 else 0)
        val packageName = componentName.packageName
        val componentClassName = componentName.className
        val firstInstallTime = activityInfo.firstInstallTime
        val usageTime = timestamp
        val installTime = usageTime
        // Stored as the entity's versionCode.
        val updateTime = BinarySearchUtils.getPackageVersion(packageManager, packageName)
        val priority = priorityOf(componentKey, appCategory, isSystemApp, componentKeys)

        // installTime holds the package's first install time, while addedTime and lastUpdatedTime
        // both get the factory timestamp.
        val entity = AppEntity(screen, packageName, componentClassName, userSerial, flags, versionCode = updateTime, installTime = firstInstallTime, addedTime = installTime, lastUpdatedTime = usageTime, usage = priority, category = appCategory, storeCategory = 0, rank = 0)
        // Because no custom-label bit is set yet, ensureLabel returns true here, so this exception
        // cannot fire for a new entity.
        if (ensureLabel(activityInfo, entity) == false) throw EntityException("no label")
        // New entities never have bit 0x40 set, so this throws whenever the icon manager cannot
        // load an icon.
        if (ensureIcon(activityInfo, entity) == false) throw EntityException("no icon")

        return entity
    }

    /**
     * Maps components to the numeric categories 0 to 18 by asking the package manager which
     * activities handle each category's intent.
     */
    class AppCategoryIndex(context: Context, private val packageManager: PackageManager) {

        // Components handling each app category, indexed by category
        private val categories = ArrayList<List<ComponentName>>(19)

        init {
            (0 until 19).forEach {
                // A failing query leaves that category empty, which keeps the list positions
                // aligned with the category numbers.
                val list = try {
                    queryCategory(context, it)
                }
                catch (ignored: Exception) {
                    emptyList<ComponentName>()
                }
                categories.add(list)
            }
        }

        /**
         * The lowest matching category wins; a component listed under both 3 and 10 gets 3, and an
         * unlisted one gets -1.
         */
        fun indexOf(componentName: ComponentName) = categories.indexOfFirst { it.contains(componentName) }.takeIf { it >= 0 } ?: -1

        private fun queryCategory(context: Context, index: Int): List<ComponentName> = when (index) {
            -1, 8 -> emptyList<ComponentName>()
            0 -> queryActivities(mainIntent(Intent.CATEGORY_APP_BROWSER))
            1 -> queryActivities(mainIntent(Intent.CATEGORY_APP_GALLERY))
            2 -> queryActivities(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
            3 -> queryActivities(mainIntent(Intent.CATEGORY_APP_MESSAGING))
            4 -> queryActivities(Intent(AlarmClock.ACTION_SHOW_ALARMS))
            5 -> queryActivities(mainIntent(Intent.CATEGORY_APP_EMAIL))
            6 -> queryActivities(mainIntent(Intent.CATEGORY_HOME))
            7 -> queryActivities(mainIntent(Intent.CATEGORY_APP_CALENDAR))
            9 -> queryActivities(Intent(Intent.ACTION_DIAL))
            10 -> queryActivities(mainIntent(Intent.CATEGORY_APP_MUSIC))
            11 -> queryActivities(mainIntent(Intent.CATEGORY_APP_MARKET))
            12 -> queryActivities(mainIntent(Intent.CATEGORY_APP_MAPS))
            13 -> queryActivities(mainIntent(Intent.CATEGORY_APP_CALCULATOR))
            14 -> queryActivities(mainIntent(Intent.CATEGORY_APP_CONTACTS))
            15 -> queryActivities(Intent("com.google.android.gms.actions.CREATE_NOTE"))
            16 -> queryActivities(Intent(Settings.ACTION_SETTINGS))
            17 -> queryActivities(Intent(Intent.ACTION_SET_WALLPAPER))
            // Combines the activities handling every action string in the resource array into one
            // list.
            18 -> queryActivities(context.resources.getStringArray(R.array.icon_pack_launchers).toList().map { Intent(it) }) // icon pack launchers
            else -> emptyList()
        }

        /**
         * Only activities matching with the default category are returned, each mapped to its
         * package and class name.
         */
        private fun queryActivities(intent: Intent) = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)?.mapNotNull {
            it?.activityInfo?.let { ai -> ComponentName(ai.packageName, ai.name) }
        } ?: emptyList()

        private fun queryActivities(intentList: List<Intent>) = mutableListOf<ComponentName>().apply { intentList.forEach { addAll(queryActivities(it)) } }

    }

    companion object {

        private val highImportancePackageNames by lazy { arrayOf("com.google.android.apps.photos", "com.google.android.apps.maps", "com.google.android.gm", "com.google.android.deskclock", "com.whatsapp", "com.facebook.orca", "com.google.android.youtube", "com.spotify.music", "com.instagram.android", "com.snapchat.android", "com.viber.voip", "com.twitter.android", "com.google.android.music", "com.google.android.calendar", "com.netflix.mediaclient", "bbc.iplayer.android") }
        /**
         * Categories that give priority 2; lowImportanceAppTypes forces priority 0 even for system
         * apps.
         */
        private val highImportanceAppTypes by lazy { arrayOf(0, 1, 2, 3, 9, 11, 14, 16) }
        private val lowImportanceAppTypes by lazy { arrayOf(6, 17, 18) }

        fun mainIntent(intentCategory: String) = Intent(Intent.ACTION_MAIN).addCategory(intentCategory)

        private fun ApplicationInfo.isGame(): Boolean = (flags and ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME


        /**
         * Checks the raw bit 0x40000 of the application flags.
         */
        private fun ApplicationInfo.isLargeHeap(): Boolean = (flags and 0x40000) == 0x40000


        /**
         * A preinstalled app, updated or not.
         */
        private fun ApplicationInfo.isSystemApp(): Boolean = (flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0

        // Listed components rank first, then important apps, then system apps, then the rest
        private fun priorityOf(componentKey: ComponentKey, appCategory: Int, isSystemApp: Boolean, componentKeys: List<ComponentKey>?): Int {
            // A listed key gets its index plus 3, so index 2 becomes 5. Otherwise a known package
            // or a high category gives 2, a low category gives 0, a system app 1, and anything
            // else 0.
            return componentKeys?.indexOf(componentKey)?.takeIf { it >= 0 }?.plus(3)
                ?: if (ArrayUtils.contains(highImportancePackageNames, componentKey.packageName) || (appCategory != -1 && ArrayUtils.contains(highImportanceAppTypes, appCategory))) 2
                else if (appCategory != -1 && ArrayUtils.contains(lowImportanceAppTypes, appCategory)) 0
                else if (isSystemApp) 1 else 0
        }

    }

}
