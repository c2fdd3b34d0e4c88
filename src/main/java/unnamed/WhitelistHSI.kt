package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * The whitelist selection screen
 */
class WhitelistHSI(mainViewModel: LauncherComponent) : SelectItemScreen(mainViewModel, 18, mainViewModel.settings.whitelist.selectedItems) {
	
	override fun limitRecommendations(whitelistItemInfoList: List<ItemInfo>): MutableList<ItemInfo> {
		val list = ArrayList<ItemInfo>()
		for (item in mainViewModel.itemRepository.allItems) {
			// Recommends only items whose lastUsed is exactly 10. The passed list is not
			// consulted.
			if (item.lastUsed == 10) {
				list.add(item)
			}
		}
		return list
	}
	
	override fun applySelection(selectedItemInfoList: MutableList<ItemInfo>) {
		mainViewModel.settings.whitelist.updateSelection(selectedItemInfoList)
		// After saving, return to screen 0.
		mainViewModel.homeScreen.switchToScreen(0)
	}
	
	override fun getHeaderInfo(): BaseHSI? {
		return null
	}
	
}
