/*
 * Wraps one stored shortcut row as a launchable item and starts that shortcut when the item is
 * opened. The constructor hands the row to bind. bind copies the row's source, flags, shortcut id
 * and stored intent text, then passes the id, labels, initial letter, usage and rank hint to the
 * base bind. bind can be called again with a fresh row to refresh the same object. The preview
 * icon is read from the database on every access. Opening uses either the system shortcut service
 * or a parsed intent, and only a confirmed start reaches the base openView.
 */
package unnamed

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.savesystem.sql.PackedCoordinate
import dralalio.launcher.scrollbar.ScrollbarSection
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.PackageUser
import dralalio.launcher.util.getScreenBounds

/**
 * Explicit imports take precedence over same-package names in Kotlin, so a file that imports the
 * platform ShortcutInfo still gets the platform class.
 */
typealias ShortcutInfo = ShortcutInfo2

/**
 * A row of table Shortcut as an item, keyed by (row id, 2). type is the row's source: 0 a system
 * shortcut started through LauncherApps, 1 a legacy intent shortcut, 2 a Sesame shortcut.
 */
class ShortcutInfo2(
    level0: LauncherModel,
    entity: SavedShortcut
) : LaunchableItem(level0, PackageUser(level0, entity.packageName, entity.userId), PackedCoordinate(entity.id, 2)) {

    /**
     * Set only by bind, so it always holds the source of the last bound row.
     */
    var type = 0
        private set
    var flags = 0
        private set
    var shortcutId = ""
        private set
    /**
     * Holds stored intent URIs separated by newlines; openView parses only the text before the
     * first newline.
     */
    private var launchIntent = ""

    val pinnedState: Int
        get() = type

    init {
        bind(entity)
    }

    fun bind(entity: SavedShortcut) {
        type = entity.source
        flags = entity.flags
        shortcutId = entity.shortcutId
        launchIntent = entity.launchIntent
        // The section letter is taken from the normalized label, not the display label.
        bind(
            entity.id, entity.label, entity.normalizedLabel, null, 0,
            ScrollbarSection.getInitialLetter(entity.normalizedLabel), entity.usage, entity.rankHint
        )
    }

    override val previewIcon: Drawable?
        get() = try {
            // Each read queries the row again, so a changed icon shows without rebinding. A
            // missing row passes null bytes to the decoder, and any exception from the read or the
            // decode gives null.
            IconLoader.fromPngBytes(level.database.shortcutDao().getById(info.id)?.iconData)
        } catch (e: Exception) {
            null
        }

    /** Flag 0x40: the icon is a custom one. */
    override val selectable: Boolean
        get() = (flags and 0x40) != 0

    override fun openView(mainViewModel: LauncherComponent, itemView: View?, location: BaseHSI?, options: Bundle?) {
        // Flag 8: the app disabled the shortcut.
        if ((flags and 8) != 0) {
            // The method returns before any start, so a disabled shortcut never reaches the base
            // openView.
            mainViewModel.shortcutHelper.showShortcutErrorMessage(this)
            return
        }
        val bounds = itemView?.getScreenBounds()
        val user = packageUser.userHandle
        // Source 0 goes through the shortcut helper only when the feature flag is set. Every other
        // case, including source 0 without the flag, takes the intent route. A null user handle
        // counts as a failed start, and the helper is not called.
        val started = if (type == 0 && FeatureFlags.hasNougatShortcuts) {
            user != null && mainViewModel.shortcutHelper.startShortcut(packageUser.packageName, shortcutId, bounds, options, user)
        } else try {
            // The first of the stored intents is the one to start.
            val intent = Intent.parseUri(launchIntent.substringBefore('\n'), 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.sourceBounds = bounds
            context.startActivity(intent, options)
            true
        } catch (e: Exception) {
            // Both a malformed URI and a failed start land here. The user sees an error and
            // started is false.
            ErrorLogger.showLaunchError(context)
            false
        }
        // Passes the row the item was opened from to the base openView, and only after a confirmed
        // start.
        if (started) openView(mainViewModel, location)
    }
}
