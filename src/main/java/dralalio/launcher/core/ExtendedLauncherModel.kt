/*
 * Adds clock, shortcut monitoring, usage tracking and shortcut helpers; properties initialise top
 * to bottom, so ShortcutMonitor exists before AppUsageTracker and ShortcutManager receive it.
 */
package dralalio.launcher.core

import dralalio.launcher.imported.ClockWidget
import dralalio.launcher.savesystem.ShortcutMonitor
import unnamed.ShortcutManager

open class ExtendedLauncherModel(
    config: LauncherComponent.LaunchConfig
) : SaveSystemModel(config) {
    val clockModel = ClockWidget(this)
    val customLauncherApps = ShortcutMonitor(this)
    val appUsageTracker = AppUsageTracker(this, customLauncherApps)
    val shortcutHelper = ShortcutManager(this, customLauncherApps)
}
