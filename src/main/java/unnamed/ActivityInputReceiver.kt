/*
 * Forwards the home activity's lifecycle calls to the launcher's task state and maps back and home
 * presses onto screen changes. Screen 0 is the main screen. Any other screen is left through
 * applyEdits followed by switchToMainScreen, and resetToHome runs only when the main screen is
 * already showing.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity

/**
 * Back, home and visibility input of the home activity, turned into screen changes.
 */
class ActivityInputReceiver(private val mainViewModel: LauncherComponent) {

    fun onCreate() {
        mainViewModel.tasks.setSearchActive(false)
    }

    fun onStart(activity: HomeActivity) {
        mainViewModel.tasks.setVisible(true)
        // The time passed to notifyShown is wall-clock milliseconds.
        mainViewModel.tasks.notifyShown(System.currentTimeMillis())
    }

    fun onStop() {
        mainViewModel.tasks.setVisible(false)
        mainViewModel.tasks.notifyHidden()
    }

    fun onDestroy() {
        mainViewModel.shortcutsLoader.dismiss()
    }

    /** Closes a dismissible overlay, then search, then the sub-screen; on home it scrolls to top. */
    fun onBackPressed() {
        // Each press undoes one level: when an overlay closes, nothing else happens.
        if (mainViewModel.overlayQueue.closeRemovable()) return
        val screens = mainViewModel.homeScreen
        if (mainViewModel.tasks.isSearchActive()) {
            // With search open, only search ends, which also moves screen 5 back to screen 1.
            setSearchActive(false)
        } else if (screens.currentScreenId != 0) {
            // The sub-screen's edits are applied before it is left.
            screens.applyEdits()
            screens.switchToMainScreen()
        } else {
            mainViewModel.tasks.resetToHome()
        }
    }

    /**
     * The home button: back to the home screen. Pressed again while home is already in front
     * ([launchedFresh]), the list scrolls to its top.
     */
    fun onNewIntent(activity: HomeActivity, launchedFresh: Boolean) {
        mainViewModel.shortcutsLoader.dismiss()
        // Unlike back, the home press carries on after closing an overlay, and it always ends
        // search.
        mainViewModel.overlayQueue.closeRemovable()
        mainViewModel.tasks.setSearchActive(false)
        val screens = mainViewModel.homeScreen
        if (screens.currentScreenId != 0) {
            screens.applyEdits()
            screens.switchToMainScreen()
        } else if (launchedFresh) {
            // Without launchedFresh, the main screen is left as it is.
            mainViewModel.tasks.resetToHome()
        }
    }

    /** Ends search: the search screen goes back to all apps. */
    fun setSearchActive(active: Boolean) {
        mainViewModel.tasks.setSearchActive(active)
        // Activating search changes no screen; deactivating switches screens only while screen 5
        // is showing.
        if (!active && mainViewModel.homeScreen.currentScreenId == 5) {
            mainViewModel.homeScreen.switchToScreen(1)
        }
    }
}
