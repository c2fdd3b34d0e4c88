package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.HomeActivity

class HomeScreenFactory(mainViewModel: MainViewModel) : HomeItem(mainViewModel) {

    /**
     * Every call builds a new view bound to this item.
     */
    override fun createItem(homeActivity: HomeActivity): HomeItemView {
        return HomeItemViewImpl(viewModel, homeActivity, this)
    }

    /**
     * Always removable.
     */
    override val canRemove: Boolean
        get() = true

}
