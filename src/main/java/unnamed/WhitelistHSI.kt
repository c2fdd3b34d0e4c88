package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * The whitelist selection screen
 */
class WhitelistHSI(mainViewModel: LauncherComponent) : SelectItemScreen(mainViewModel, 18, mainViewModel.restoreManager.favoritesFeed.items) {
	
	override fun limitRecommendations(whitelistItemInfoList: List<ItemInfo>): MutableList<ItemInfo> {
		val list = ArrayList<ItemInfo>()
		for (item in mainViewModel.saveSystem.getSortedItemInfos()) {
			// Recommends only items whose lastUsed is exactly 10. The passed list is not
			// consulted.
			if ((item as? AppShortcut)?.lastUsed == 10L) {
				list.add(item)
			}
		}
		return list
	}
	
	override fun applySelection(selectedItemInfoList: List<ItemInfo>) {
		mainViewModel.restoreManager.favoritesFeed.setItems(selectedItemInfoList)
		// After saving, return to screen 0.
		mainViewModel.homeScreen.switchToScreen(0)
	}
	
	override val headerInfo: BaseHSI?
		get() = null
	
}
