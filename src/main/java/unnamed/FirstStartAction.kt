/*
 * An overlay item whose view, when created, saves the accepted-terms flag and the boot state. The
 * view then closes itself once the current main-thread work is done. Dismissing it resets the
 * tasks back to home.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity

/**
 * Runs once the terms were accepted and the setup has finished: the boot is recorded as done, so
 * the next start is a normal one, and home is shown.
 */
class FirstStartAction(
        mainViewModel: LauncherComponent,
        private val firstStartManager: FirstStartManager
) : HomeItem(mainViewModel) {

    override fun createItem(activity: HomeActivity): HomeItemView {
        // apply writes asynchronously: the values are readable at once but may reach disk later.
        getViewModel().sharedPreferences.edit()
                .putBoolean(FirstStartManager.KEY_ACCEPTED_TERMS, true)
                .putInt("dralalio.launcher.key.BOOT_STATE", 1)
                .apply()
        return object : HomeItemView(getViewModel(), activity, this) {
            override fun dismiss() {
                getViewModel().tasks.resetToHome()
            }
        }.also { view -> activity.window.decorView.post { view.close() } }
    }
}
