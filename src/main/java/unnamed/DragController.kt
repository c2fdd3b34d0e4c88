/*
 * Starts a system drag-and-drop for a launcher item, but only while enabled. The clip carries the
 * package name as plain text, and the ItemInfo goes along as the drag's local state for drop
 * targets in the same process.
 */
package unnamed

import android.content.ClipData
import android.os.Build
import android.view.View
import dralalio.launcher.core.LauncherComponent

/**
 * Drag of an item out of the list (e.g. to another app): started from a tile that could not be
 * opened, and only while enabled.
 */
class DragController(private val mainViewModel: LauncherComponent) {
    var isEnabled = false
        private set

    fun initialize() {
        isEnabled = true
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    /** Starts a system drag of [itemInfo] with the view's shadow; false when not enabled. */
    fun startDragging(view: View, source: Any?, itemInfo: ItemInfo): Boolean {
        if (!isEnabled) return false
        val clip = ClipData.newPlainText(itemInfo.packageUser.packageName, itemInfo.packageUser.packageName)
        val shadow = View.DragShadowBuilder(view)
        // startDragAndDrop exists from Android N on. Older versions use the deprecated startDrag
        // with the same arguments and flags 0.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.startDragAndDrop(clip, shadow, itemInfo, 0)
        } else {
            @Suppress("DEPRECATION")
            view.startDrag(clip, shadow, itemInfo, 0)
        }
    }
}
