/*
 * Defines the list rows that wrap an ItemInfo, plus small row contracts. InfoHsi binds a label,
 * which is blank while labels are hidden, and starts the item's own image load; a tap opens the
 * item and a long-press opens its details. Subclasses reuse it under their own view types.
 * SearchHsi multiplies the packed id by 4 and adds its flag, so an item packed as 10 gets id 41 as
 * a first result and 42 from history. SelectableItemHsi mirrors a selection that its ListScreen
 * owns. QueryHsi stands alone and fires a web-search intent.
 */
package unnamed

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.SectionItem
import dralalio.launcher.util.PackageUser
import unnamed.HomeScreenAdapter.BaseViewHolder

/**
 * Row showing one item (app, shortcut) with icon and label: tap opens it (launch logged with this
 * row), long-press opens its details.
 */
open class InfoHsi(
    mainViewModel: LauncherComponent,
    val itemInfo: ItemInfo,
    viewType: Int = 0,
    override val type: Int = 8,
    override val sortOrder: Int = 0,
    id: Long = itemInfo.infoID.pack().toLong()
) : BaseHSI(mainViewModel, viewType, id), HomeHSI, GroupCallHsi {
    /**
     * Set through setLabelsHidden before binding; because isSameAs compares it, toggling it makes
     * the row count as changed.
     */
    private var labelsHidden = false

    /**
     * App items report hsiType 4, and every other kind of item reports 0.
     */
    override val hsiType: Int get() = if (itemInfo is AppItemInfo) 4 else 0
    override val section: SectionItem get() = itemInfo.section

    override fun setLabelsHidden(hidden: Boolean) {
        labelsHidden = hidden
    }

    override fun bindViewHolder(holder: BaseViewHolder) {
        holder as AsyncImageViewHolder
        holder.headerTextView.text = if (labelsHidden) "" else itemInfo.label
        itemInfo.setImageAsync(holder)
    }

    override fun onItemClick(viewHolder: BaseViewHolder, v: View) {
        itemInfo.openView(mainViewModel, v, this)
    }

    override fun onLongClick(viewHolder: BaseViewHolder, v: View): Boolean {
        mainViewModel.detailsManager.launchFrom(v, this, itemInfo)
        return true
    }

    /**
     * The && chain is evaluated left to right, so the cast runs only after super.isSameAs has
     * accepted hsi. The label and the hidden-labels flag must also agree, so a rename or a label
     * toggle rebinds the row.
     */
    override fun isSameAs(hsi: BaseHSI): Boolean =
        super.isSameAs(hsi) && (hsi as InfoHsi).itemInfo.label == itemInfo.label && hsi.labelsHidden == labelsHidden

    /** A badge change of the item's app rebuilds the row, so that it gains or loses its notification. */
    override fun notificationGroup() = GroupCallHsi.NotificationGroup(itemInfo.packageUser)

    override fun toString(): String = "InfoHsi($itemInfo)"
}

/** Replays a row's animation (adapter payload 1). */
interface AnimatableItem {
    /**
     * SelectableItemHsi ties this to its selected flag.
     */
    val isAnimated: Boolean
    val itemInfo: ItemInfo
    fun animate(holder: BaseViewHolder)
}

/** Row of a group of notifications of one package. */
interface GroupCallHsi {
    fun notificationGroup(): NotificationGroup

    /**
     * Keys a notification group by the package and user its notifications belong to.
     */
    class NotificationGroup(val `package`: PackageUser)
}

/**
 * Search result row (viewType 22). sectionFlag: 1 first result, 2 from the launch history,
 * 3 recently used app (empty query), 0 any other.
 */
class SearchHsi(mainViewModel: LauncherComponent, itemInfo: ItemInfo, val sectionFlag: Int) :
    InfoHsi(mainViewModel, itemInfo, 22, id = itemInfo.infoID.pack().toLong() * 4 + sectionFlag)

/** "Search for <query>" row, shown when nothing matches: opens a web search for the raw query. */
class QueryHsi(mainViewModel: LauncherComponent, private val query: String) :
    BaseHSI(mainViewModel, 14, 262142L), ClickableItem<String> {

    /**
     * The holder is a section-header holder, and the query is formatted into the search_query
     * string resource.
     */
    override fun bindViewHolder(holder: BaseViewHolder) {
        (holder as HomeScreenAdapter.SectionHeaderViewHolder).headerTextView.text =
            context.getString(R.string.search_query, query)
    }

    /**
     * A tap on the row takes the same path as a direct onClick.
     */
    override fun onItemClick(viewHolder: BaseViewHolder, v: View) = onClick(v)

    override fun onClick(view: View?) {
        // FLAG_ACTIVITY_NEW_TASK lets the search start from a Context that is not an Activity,
        // which Android otherwise rejects.
        val intent = Intent(Intent.ACTION_WEB_SEARCH)
            .putExtra(SearchManager.QUERY, query)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When no installed app handles web searches, the tap only shows an error toast.
            ErrorToaster.showError(context)
        }
    }

    /**
     * A row for different query text counts as changed, so each keystroke rebinds it.
     */
    override fun isSameAs(hsi: BaseHSI): Boolean = super.isSameAs(hsi) && (hsi as QueryHsi).query == query
}

/** Checkable row (viewType 10) of a selection screen; a tap toggles the item in the screen's selection. */
class SelectableItemHsi(
    mainViewModel: LauncherComponent,
    private val screen: ListScreen,
    itemInfo: ItemInfo,
    var selected: Boolean,
    id: Long = itemInfo.infoID.pack().toLong(),
    private val rowSection: SectionItem? = null
) : InfoHsi(mainViewModel, itemInfo, 10, id = id), AnimatableItem {
    override val isAnimated: Boolean get() = selected
    /**
     * A section passed in at construction overrides the item's own, so a screen can group these
     * rows its own way.
     */
    override val section: SectionItem get() = rowSection ?: itemInfo.section

    /**
     * Re-reads the flag from the screen's selection, which owns the state; selected is only the
     * copy used for binding and isSameAs.
     */
    fun refreshSelected() {
        selected = itemInfo in screen.selection
    }

    override fun bindViewHolder(holder: BaseViewHolder) {
        super.bindViewHolder(holder)
        (holder as HomeScreenAdapter.CheckableViewHolder).compoundButton.isChecked = selected
    }

    /**
     * Replaying the animation simply rebinds, which sets the check box from selected.
     */
    override fun animate(holder: BaseViewHolder) = bindViewHolder(holder)

    /**
     * The screen's selection is toggled first, then the home screen refreshes this row's check
     * box; selected itself is not changed here.
     */
    override fun onItemClick(viewHolder: BaseViewHolder, v: View) {
        screen.toggleSelection(itemInfo)
        mainViewModel.homeScreen.updateCheckBox(this)
    }

    /**
     * Overrides InfoHsi so a long-press opens no details, and returns false so the event is
     * reported as not consumed.
     */
    override fun onLongClick(viewHolder: BaseViewHolder, v: View): Boolean = false

    /**
     * Adds the check state to the comparison, so a toggled row is rebound even when its label is
     * unchanged.
     */
    override fun isSameAs(hsi: BaseHSI): Boolean = super.isSameAs(hsi) && (hsi as SelectableItemHsi).selected == selected
}
