/*
 * Base for overlay views shown by the component's overlay queue. Subclasses build their views and
 * implement dismiss to remove them. close hands this view back to the queue.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity

/**
 * The view of one overlay [HomeItem] over the home screen; created by [HomeItem.createItem] and
 * held in [HomeActivity.subActivity] until [close].
 */
abstract class HomeItemView(
        protected val launcherComponent: LauncherComponent,
        homeActivity: HomeActivity,
        val item: HomeItem
) {
    /** Animates the overlay away and removes its views. */
    abstract fun dismiss()

    /** Called after [dismiss] once the overlay is no longer the shown one. */
    open fun onHidden() {
    }

    /** Ends this overlay; the next queued one is shown. */
    fun close() {
        launcherComponent.overlayQueue.close(this)
    }
}
