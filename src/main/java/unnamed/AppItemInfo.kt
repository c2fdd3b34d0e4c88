/*
 * Wraps one AppInfo2 row as a launchable home item. The constructor binds the entity once, and
 * bindAppEntity can later refresh the label, flags and usage from a newer row of the same
 * component. openView starts the app either with the cached launch intent or, for another profile,
 * through appUsageTracker. The flag bits decide whether the item can be selected or dragged and
 * whether it shows its icon. previewIcon reads and decodes the stored PNG from the database every
 * time it is read.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.savesystem.sql.PackedCoordinate
import dralalio.launcher.scrollbar.ScrollbarSection
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.PackageUser
import dralalio.launcher.util.getScreenBounds

/**
 * Launchable item for one installed app, keyed by the entity uid with 0 as the second part of its
 * ItemId.
 */
class AppItemInfo(
    level0: LauncherModel,
    appEntity: AppInfo2
) : LaunchableItem(level0, PackageUser(level0, appEntity), PackedCoordinate(appEntity.uid, 0)) {

    /**
     * Package, class and user together identify the app; bindAppEntity checks only the package and
     * class against this key.
     */
    val component = ComponentKey(packageUser, appEntity.className)

    /**
     * Built once and reused for every launch, so openView overwrites its sourceBounds each time.
     */
    private val launchIntent: Intent by lazy { buildLaunchIntent() }

    /**
     * Read-only outside this class; changed only by bindAppEntity.
     */
    var hidden = false
        private set

    /**
     * Fixed at construction: an app of the current profile is started by openView itself; one of
     * another profile can only be started through LauncherApps (appUsageTracker).
     */
    private val directLaunch = !level0.profileHelper.isWorkProfile(component.userHandle)

    var lastUsed: Long = 0L
        private set

    /**
     * Raw entity flags behind selectable, draggable and isShowingIcon. For example, 0x48 is
     * selectable, draggable, showing its icon and hidden, while 0x140 is selectable but neither
     * draggable nor showing its icon.
     */
    private var flags: Int = 0

    init {
        bindAppEntity(appEntity)
    }

    override val previewIcon: Drawable?
        get() = try {
            // Any failure, from the lookup or from decoding, gives a null preview instead of
            // propagating.
            level.database.appDao().findById(info.id)?.let { entity ->
                IconLoader.fromPngBytes(entity.icon)?.also { icon -> icon.isShowingIcon = isShowingIcon }
            }
        } catch (e: Exception) {
            null
        }

    /**
     * Selectable only when bit 0x40 is set; draggable needs bits 0x100 and 0x200 clear; the icon
     * shows when bits 0x80 and 0x100 are clear.
     */
    override val selectable: Boolean
        get() = (flags and 0x40) == 0x40

    override val draggable: Boolean
        get() = (flags and 0x300) == 0

    val isShowingIcon: Boolean
        get() = (flags and 0x180) == 0

    fun uninstall() {
        // This package: URI is replaced by setData, so the delete intent carries
        // package:<package>#<class>, with the class as the fragment.
        val uri = Uri.parse("package:${component.packageName}")
        val intent = Intent(Intent.ACTION_DELETE, uri)
            .setData(Uri.fromParts("package", component.packageName, component.className))
            .putExtra(Intent.EXTRA_USER, component.userHandle)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // ACTION_DELETE carries the user handle; the ACTION_UNINSTALL_PACKAGE fallback does not.
        // If neither resolves, the error is shown and logged.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                )
            } catch (e: ActivityNotFoundException) {
                ErrorLogger.showNoActivityError(context)
                ErrorLogger.logException(e)
            }
        }
    }

    override fun onAttach(mainViewModel: LauncherComponent, bounds: Rect?, thumbnail: Bundle?) {
        mainViewModel.appUsageTracker.showAppDetails(component, bounds, thumbnail)
    }

    fun bindAppEntity(appEntity: AppInfo2) {
        val componentsEqual =
            component.packageName == appEntity.packageName && component.className == appEntity.className
        // Throws IllegalArgumentException when the entity names another package or class; the user
        // is not compared.
        require(componentsEqual) {
            "Component name doesn't match: ${component.componentName} vs ${ComponentName(
                appEntity.packageName,
                appEntity.className
            )}"
        }
        // hidden and the flag-based properties all come from the same entity flags value, so
        // rebinding refreshes them together.
        hidden = (appEntity.flags and 8) != 0

        flags = appEntity.flags
        lastUsed = appEntity.lastUpdateTime

        // The section letter is taken from the normalized label, so it changes whenever the
        // entity's label does.
        super.bind(
            appEntity.uid,
            appEntity.label,
            appEntity.normalizedLabel,
            null,
            appEntity.versionCode,
            ScrollbarSection.getInitialLetter(appEntity.normalizedLabel),
            appEntity.targetSdk,
            appEntity.versionCode
        )
    }

    /**
     * NEW_TASK lets the item's own context start the app even when that context is not an
     * activity; RESET_TASK_IF_NEEDED lets the system reset an existing task when it is brought to
     * the front.
     */
    private fun buildLaunchIntent() = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setComponent(component.componentName)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

    override fun openView(mainViewModel: LauncherComponent, view: View?, source: BaseHSI?, options: Bundle?) {
        try {
            // The tapped view's screen bounds, or null when no view was given.
            val bounds = view?.getScreenBounds()
            if (directLaunch) {
                // Null when no view is given, which also clears bounds left from an earlier
                // launch.
                launchIntent.sourceBounds = bounds
                context.startActivity(launchIntent, options)
            } else {
                // An app from another profile goes through appUsageTracker with the same bounds
                // and options.
                mainViewModel.appUsageTracker.startMainActivity(component, bounds, options)
            }
            // Runs only after the launch call returned without throwing.
            super.openView(mainViewModel, source)
        } catch (e: Exception) {
            // If the launch fails for an item that is not draggable and both a view and a source
            // were given, a drag of the item starts instead; in every other case a generic error
            // is shown.
            if (!draggable && view != null && source != null) {
                mainViewModel.dragController.startDragging(view, source, this)
            } else {
                ErrorLogger.showError(context)
            }
        }
    }
}
