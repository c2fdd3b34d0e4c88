/*
 * Home row for an item added as an action. type reports the feed's id, binding shows the item's
 * title and icon, and a click opens the item with this row as its location.
 */
package unnamed

import android.view.View
import dralalio.launcher.core.LauncherComponent

/**
 * The home row of an item that was added as an action: it sits in the home category of the feed
 * made for the item and opens the item.
 */
class ShortcutRequest(
    mainViewModel: LauncherComponent,
    val itemInfo: ItemInfo,
    val feed: ListFeed
) : BaseHSI(mainViewModel, 0), HomeHSI {
    override val type: Int get() = feed.id

    override fun bindViewHolder(holder: HomeScreenAdapter.BaseViewHolder) {
        // The cast is unchecked, so any other holder type throws ClassCastException.
        holder as AsyncImageViewHolder
        holder.headerTextView.text = itemInfo.title
        holder.applyIconDrawable(itemInfo.icon)
    }

    override fun onItemClick(viewHolder: HomeScreenAdapter.BaseViewHolder, v: View) {
        itemInfo.openView(mainViewModel, v, this, null)
    }
}
