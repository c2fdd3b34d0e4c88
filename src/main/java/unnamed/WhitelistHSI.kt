package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * The whitelist selection screen
 */
class WhitelistHSI(mainViewModel: LauncherComponent) : SelectItemInfoScreen(mainViewModel, 18, mainViewModel.feedManager.favoritesFeed.items) {
	
	override fun limitRecommendations(whitelistItemInfoList: List<ItemInfo>): MutableList<ItemInfo> {
		val list = ArrayList<ItemInfo>()
		for (item in whitelistItemInfoList) {
			// Recommends the candidates whose category (held in lastUsed) is 10, music; at most
			// 8, as many as the screen has stable ids for.
			if ((item as? AppItemInfo)?.lastUsed == 10L) {
				list.add(item)
			}
		}
		return if (list.size > 8) list.subList(0, 8) else list
	}
	
	override fun applySelection(selectedItemInfoList: List<ItemInfo>) {
		mainViewModel.feedManager.favoritesFeed.setItems(selectedItemInfoList)
		// After saving, return to screen 0.
		mainViewModel.homeScreen.switchToScreen(0)
	}
	
	override val headerInfo: BaseHSI?
		get() = null
	
}
