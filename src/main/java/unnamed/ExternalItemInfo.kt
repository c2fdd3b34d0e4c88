/*
 * Lists another app's shortcut configuration activity as an item. The base class binds the label
 * and its section name at construction. Opening the item passes it to the shortcut helper's
 * pinItem instead of launching it. The Pin subclasses take label, icon and user from a
 * LauncherActivityInfo. FromActivityInfo builds the same from an ActivityInfo under the current
 * user, loading the label and icon through PackageManager.
 */
package unnamed

import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.savesystem.sql.PackedCoordinate
import dralalio.launcher.scrollbar.ScrollbarSection
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.PackageUser

/**
 * A shortcut configuration activity (ACTION_CREATE_SHORTCUT) of another app, listed at index.
 * Opening it asks the app for a new shortcut (ShortcutManager.requestShortcutCreation).
 */
sealed class ExternalItemInfo(
    level0: LauncherModel,
    packageUser: PackageUser,
    val componentKey: ComponentKey,
    index: Int,
    label: CharSequence?
) : ItemInfo(level0, packageUser, PackedCoordinate(index, 4)) {

    init {
        // A null label becomes empty text. Both the section name and the scrollbar's initial
        // letter are derived from this text.
        val text = (label ?: "").toString()
        val normalizedLabel = SectionNameGenerator(level0).toSectionName(text)
        bind(index, text, normalizedLabel, null, 0, ScrollbarSection.getInitialLetter(normalizedLabel), 0, 0)
    }

    override val isSelectable: Boolean
        get() = false

    override fun openView(mainViewModel: LauncherComponent, itemView: View?, location: BaseHSI?, options: Bundle?) {
        // pinItem gets this item itself, so the shortcut helper decides how the configuration
        // activity is started.
        mainViewModel.shortcutHelper.pinItem(this)
    }

    /** A configuration activity found through LauncherApps, which also serves other profiles. */
    open class Pin(level0: LauncherModel, val pinItem: LauncherActivityInfo, index: Int) :
        ExternalItemInfo(level0, PackageUser(pinItem.componentName.packageName, pinItem.user), ComponentKey(pinItem), index, pinItem.label) {
        /**
         * Loaded anew on each read; density 0 asks for the default density.
         */
        override val previewIcon: Drawable?
            get() = pinItem.getIcon(0)
    }

    class FromLauncherActivityInfo(level0: LauncherModel, info: LauncherActivityInfo, index: Int) : Pin(level0, info, index)

    /** A configuration activity of the current profile found through PackageManager. */
    class FromActivityInfo(level0: LauncherModel, private val activityInfo: ActivityInfo, private val pm: PackageManager, index: Int) :
        ExternalItemInfo(
            level0, PackageUser(activityInfo.packageName, level0.profileHelper.currentUserHandle()),
            ComponentKey(ComponentName(activityInfo.packageName, activityInfo.name), level0.profileHelper.currentUserHandle()),
            index, activityInfo.loadLabel(pm)
        ) {
        /**
         * Also loaded anew through PackageManager on every read.
         */
        override val previewIcon: Drawable?
            get() = activityInfo.loadIcon(pm)
    }
}
