/*
 * Thin facade over the launcher model and ShortcutMonitor: home initialisation constructs a
 * CheckAppsChangedTask, recent ids come from the model's item-info store, and app-detail and
 * activity launches are forwarded unchanged to the monitor.
 */
package dralalio.launcher.core

import android.graphics.Rect
import android.os.Bundle
import dralalio.launcher.savesystem.ShortcutMonitor
import dralalio.launcher.util.ComponentKey
import unnamed.CheckAppsChangedTask

class AppUsageTracker(
    private val level0: LauncherModel,
    private val customLauncherApps: ShortcutMonitor
) {

    fun initHome() {
        CheckAppsChangedTask(level0, customLauncherApps)
    }

    fun getRecentlyUsedIds(): List<Int> {
        // Three days in milliseconds is 259,200,000, which fits in Int before it is widened to
        // Long for the subtraction; the cutoff and 5 go to getRecentIds as they stand.
        val threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000
        return level0.database.itemInfoStore().getRecentIds(threeDaysAgo, 5)
    }

    fun showAppDetails(componentKey: ComponentKey, rect: Rect?, extras: Bundle?) {
        customLauncherApps.showAppDetails(componentKey, rect, extras)
    }

    fun startMainActivity(componentKey: ComponentKey, rect: Rect?, extras: Bundle?) {
        customLauncherApps.startActivity(componentKey, rect, extras)
    }

    companion object {
    }
}
