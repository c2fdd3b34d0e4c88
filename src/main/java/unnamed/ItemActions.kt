/*
 * Asks the home screen to open the favourites widget chooser by posting action 28 to the
 * component's task queue.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * Opens the favourites widget chooser on the home screen (HomeActivity action 28).
 */
object ItemActions {
    fun show(mainViewModel: LauncherComponent) {
        mainViewModel.tasks.postAction(28)
    }
}
