/*
 * Switches the toolbar popup theme, and applies settings by restarting the whole launcher process.
 */
package dralalio.launcher.util

import android.app.Activity
import androidx.appcompat.widget.Toolbar

object UiUtil {
    /** The toolbar's overflow menu follows the wallpaper: light popup on a light background. */
    fun setLightDarkIcons(light: Boolean, toolbar: Toolbar) {
        // Only the popup theme changes; the toolbar's own icons are not touched.
        toolbar.popupTheme = if (light) androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light
                else androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark
    }

    /** Restarts the launcher, so that settings read once at start take effect. */
    fun refresh(activity: Activity) {
        RestartUtil.restartLauncher(activity)
    }
}
