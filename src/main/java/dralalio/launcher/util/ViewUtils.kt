/*
 * Small view and window helpers: background colour, status bar icon tone, and ending the process.
 */
package dralalio.launcher.util

import android.app.Activity
import android.os.Process
import android.view.View
import dralalio.launcher.core.LauncherComponent

object ViewUtils {
    fun setBackgroundColor(color: Int, view: View) {
        view.setBackgroundColor(color)
    }

    /** Leaves the app: the process ends. */
    fun exit(mainViewModel: LauncherComponent) {
        // Kills the process at once, without finishing any activity first.
        Process.killProcess(Process.myPid())
    }

    /** Dark status bar icons over a light wallpaper. */
    fun setLightStatusBar(light: Boolean, activity: Activity) {
        val decor = activity.window.decorView
        // Only the light-status-bar bit is set or cleared; all other UI visibility flags are kept.
        @Suppress("DEPRECATION")
        decor.systemUiVisibility = if (light) {
            decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
