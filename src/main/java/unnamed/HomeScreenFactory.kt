/*
 * Home item that builds a HomeItemViewImpl from its view model, the activity and itself, and can
 * always be removed.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity

class HomeScreenFactory(mainViewModel: LauncherComponent) : HomeItem(mainViewModel) {

    override fun createItem(homeActivity: HomeActivity): HomeItemView {
        return HomeItemViewImpl(getViewModel(), homeActivity, this)
    }

    override fun canRemove(): Boolean = true

}
