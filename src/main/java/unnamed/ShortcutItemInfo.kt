/*
 * Adapts a platform ShortcutInfo to the PinnedShortcut interface. Most properties read the wrapped
 * ShortcutInfo on each access instead of caching values. The user id is turned into a serial
 * number through the model's profileHelper, and icons are loaded through the ShortcutMonitor at
 * the requested density. Its only own state is a selected flag.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Drawable
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.savesystem.ShortcutMonitor

class ShortcutItemInfo(
        private val launcherLevel: LauncherModel,
        private val customLauncherApps: ShortcutMonitor,
        private val shortcutInfo: ShortcutInfo) : PinnedShortcut {

    private var selected = false

    init {
        shortcutInfo.extras
    }

    override val shortcutId: String get() {
        return shortcutInfo.id
    }

    fun isSelected(): Boolean {
        return selected
    }

    override val categories: Set<String> get() {
        // ShortcutInfo may report no categories, and callers then get an empty set instead of
        // null.
        return shortcutInfo.categories ?: emptySet()
    }

    override val isPinned: Boolean get() {
        return shortcutInfo.isPinned
    }

    override val isDeclaredInManifest: Boolean get() {
        return shortcutInfo.isDeclaredInManifest
    }

    override val isDynamic: Boolean get() {
        return shortcutInfo.isDynamic
    }

    override fun getDisabledMessage(): CharSequence? {
        return shortcutInfo.disabledMessage
    }

    override val shortLabel: CharSequence? get() {
        return shortcutInfo.shortLabel
    }

    override fun isEnabled(): Boolean {
        return shortcutInfo.isEnabled
    }

    override val timestamp: Long get() {
        return shortcutInfo.lastChangedTimestamp
    }

    override val isImmutable: Boolean
        get() = shortcutInfo.isImmutable

    override fun getRank(): Int {
        return shortcutInfo.rank
    }

    /**
     * Always an empty array; the wrapped shortcut's intents are not exposed here.
     */
    override val intents get() = emptyArray<Intent>()

    override val longLabel: CharSequence? get() {
        return shortcutInfo.longLabel
    }

    override val activity: ComponentName? get() {
        return shortcutInfo.activity
    }

    override val userId: Long get() {
        // Maps the shortcut's userHandle to a serial number through profileHelper.
        return launcherLevel.profileHelper.getSerialNumber(shortcutInfo.userHandle)
    }

    override val packageName: String get() {
        return shortcutInfo.`package`
    }

    override fun getIcon(density: Int): Drawable? {
        // Passes the requested density through unchanged to customLauncherApps, which loads the
        // icon.
        return customLauncherApps.getShortcutIcon(shortcutInfo, density)
    }
}
