/*
 * Maps the current screen id and the tapped item to a string tag. On screen 0 the tag depends on
 * the item's class and HomeHSI type. A null or other item gives "home_misc". Other screens map by
 * id alone.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent

object ScreenTitleResolver {

    fun getScreenTag(mainViewModel: LauncherComponent, item: BaseHSI?): String {
        val screenType = mainViewModel.homeScreen.currentScreenId

        if (screenType == 0) {
            return when {
                item is InfoScreenItem -> "home_tutorial"
                // Example: a HomeHSI of type 10 on screen 0 gives "home_warning"; screen 3 gives
                // "unknown".
                item is HomeHSI -> when (item.type) {
                    1 -> "home_clock"
                    8 -> "home_favorite"
                    4, 6 -> "home_media"
                    5, 10 -> "home_warning"
                    11 -> "home_prediction"
                    else -> "home_misc"
                }
                else -> "home_misc"
            }
        }

        return when (screenType) {
            1 -> "all"
            2 -> "blacklist"
            5 -> "search"
            else -> "unknown"
        }
    }
}
