package dralalio.launcher.core

import dralalio.launcher.savesystem.ItemInfoRepository
import unnamed.FeedManager
import unnamed.PurchaseModel
import unnamed.WallpaperThemeManager

/**
 * Adds the persistence layer; saveSystem and feedManager share the database snapshot loaded
 * during boot.
 */
open class SaveSystemModel(
    config: LauncherComponent.LaunchConfig
) : LauncherModel(config) {
    val saveSystem = ItemInfoRepository(this, config.preQueriedDb)
    val feedManager = FeedManager(this, saveSystem, config.preQueriedDb)
    val wallpaperThemeManager = WallpaperThemeManager.createInstance(this)
    val dataBinder = PurchaseModel(this)
}
