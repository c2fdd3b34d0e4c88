/*
 * A screen type with id -1 that binds an empty item list and ignores every added, updated or
 * removed item.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent

internal class ItemsObserver(mainViewModel: LauncherComponent) : HomeScreenType(mainViewModel, -1) {
    override fun bind() {
        setItems(ArrayList(0))
    }

    override fun onItemsChanged(
        addedItemInfoList: List<ItemInfo>,
        updatedItemInfoList: List<ItemInfo>,
        removedItemInfoList: List<ItemInfo>
    ) {
    }
}
