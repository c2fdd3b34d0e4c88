/*
 * Base for launchable items that forwards the generic isSelectable and isDraggable flags to the
 * overridable selectable and draggable properties. Unless a subclass overrides them, an item is
 * not selectable but is draggable.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.savesystem.sql.PackedCoordinate
import dralalio.launcher.util.PackageUser

/**
 * An item that the user can start from the launcher.
 */
abstract class LaunchableItem(
    level0: LauncherModel,
    packageUser: PackageUser,
    infoID: PackedCoordinate
) : ItemInfo(level0, packageUser, infoID) {
    /**
     * Reads the model that ItemInfo holds as level0, under the name level, for subclasses.
     */
    protected val level: LauncherModel
        get() = level0

    open val selectable: Boolean
        get() = false

    open val draggable: Boolean
        get() = true

    override val isSelectable: Boolean
        get() = selectable

    override val isDraggable: Boolean
        get() = draggable

    /** Logs the launch. */
    protected fun openView(mainViewModel: LauncherComponent, location: BaseHSI?) = open(mainViewModel, location)
}
