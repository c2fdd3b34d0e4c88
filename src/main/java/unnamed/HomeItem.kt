/*
 * Base for home items: subclasses build their view in createItem, default to visible and not
 * removable, and reach the shared component through getViewModel.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity

abstract class HomeItem(private val mainViewModel: LauncherComponent) {
    open fun isVisible(): Boolean {
        return true
    }
    abstract fun createItem(activity: HomeActivity): HomeItemView
    open fun canRemove(): Boolean {
        return false
    }
    
    protected fun getViewModel(): LauncherComponent {
        return mainViewModel
    }
}
