package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Drawable
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.savesystem.ShortcutMonitor

/**
 * Exposes a platform ShortcutInfo as a PinnedShortcut. Most getters read straight through to it.
 */
class ShortcutItemInfo(
        private val launcherLevel: LauncherModel,
        private val customLauncherApps: ShortcutMonitor,
        private val shortcutInfo: ShortcutInfo) : PinnedShortcut {

    private var selected = false

    init {
        shortcutInfo.extras
    }

    override fun getId(): String {
        return shortcutInfo.id
    }

    override fun isSelected(): Boolean {
        return selected
    }

    override fun getCategories(): Set<String> {
        // A null category set becomes empty, so callers need no null check.
        return shortcutInfo.categories ?: emptySet()
    }

    override fun isPinned(): Boolean {
        return shortcutInfo.isPinned
    }

    override fun isDeclaredInManifest(): Boolean {
        return shortcutInfo.isDeclaredInManifest
    }

    override fun isDynamic(): Boolean {
        return shortcutInfo.isDynamic
    }

    override fun getDisabledMessage(): CharSequence? {
        return shortcutInfo.disabledMessage
    }

    override fun getShortLabel(): CharSequence? {
        return shortcutInfo.shortLabel
    }

    override fun isEnabled(): Boolean {
        return shortcutInfo.isEnabled
    }

    override fun getLastChangedTimestamp(): Long {
        return shortcutInfo.lastChangedTimestamp
    }

    override fun getRank(): Int {
        return shortcutInfo.rank
    }

    /**
     * Always empty: this wrapper exposes no intents.
     */
    override fun getIntents() = emptyArray<Intent>()

    override fun getLongLabel(): CharSequence? {
        return shortcutInfo.longLabel
    }

    override fun getActivity(): ComponentName? {
        return shortcutInfo.activity
    }

    override fun getUserSerial(): Long {
        // Maps the shortcut's userHandle to a serial number through colorHelper.
        return launcherLevel.colorHelper.getSerialNumber(shortcutInfo.userHandle)
    }

    override fun getPackageName(): String {
        // Backticks are needed because package is a Kotlin keyword.
        return shortcutInfo.`package`
    }

    override fun getIcon(density: Int): Drawable? {
        // Icon loading is left to customLauncherApps at the requested density. The result may be
        // null.
        return customLauncherApps.getShortcutIcon(shortcutInfo, density)
    }
}
