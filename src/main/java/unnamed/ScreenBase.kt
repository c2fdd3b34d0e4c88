/*
 * Defines how screens hear feed changes and a ladder of screen base classes. ScreenBase gives
 * no-op callbacks, sends insert and move to onItemChanged and batch changes to onItemsUpdated;
 * ViewModelScreen turns every change into bind, which rebuilds the list and hands it over only
 * when asked to. BaseAsyncScreen and ListScreen add hooks run in a fixed order from refresh and
 * onDetach, and each concrete screen builds a list that starts with the clock header and passes it
 * to setItems.
 */
package unnamed

import android.graphics.drawable.Drawable
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.SectionIndexer
import dralalio.launcher.util.TintedDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Receives item changes of every feed and per-feed changes of the feeds it observes. */
interface FeedObserver {
    fun observesFeed(feedId: Int): Boolean
    fun onItemsChanged(addedItemInfoList: List<ItemInfo>, updatedItemInfoList: List<ItemInfo>, removedItemInfoList: List<ItemInfo>)
    fun onItemInserted(index: Int, itemInfo: ItemInfo)
    fun onItemChanged(itemId: Int, itemInfo: ItemInfo)
    fun onItemMoved(index: Int, itemInfo: ItemInfo)
    fun onItemsReplaced(index: Int, oldItemInfoList: List<ItemInfo>, newItemInfoList: List<ItemInfo>)
}

/**
 * Feed observer with no-op callbacks. feedIds holds the ids of the feeds whose per-feed events it
 * receives (null: none).
 */
abstract class ScreenBase(private val feedIds: Array<Int>?) : FeedObserver {
    /**
     * Null means no feed: e.g. feedIds [7, 9] gives true for 9 and false for 4, and null gives
     * false for both.
     */
    override fun observesFeed(feedId: Int): Boolean = feedIds != null && feedId in feedIds
    /**
     * Subclasses override onItemsUpdated to react to batch changes without replacing this routing.
     */
    override fun onItemsChanged(addedItemInfoList: List<ItemInfo>, updatedItemInfoList: List<ItemInfo>, removedItemInfoList: List<ItemInfo>) =
        onItemsUpdated(addedItemInfoList, updatedItemInfoList, removedItemInfoList)
    open fun onItemsUpdated(addedItemInfoList: List<ItemInfo>, updatedItemInfoList: List<ItemInfo>, removedItemInfoList: List<ItemInfo>) {}
    /**
     * Insert and move pass the index as itemId to onItemChanged, so one override handles all
     * three.
     */
    override fun onItemInserted(index: Int, itemInfo: ItemInfo) = onItemChanged(index, itemInfo)
    override fun onItemChanged(itemId: Int, itemInfo: ItemInfo) {}
    override fun onItemMoved(index: Int, itemInfo: ItemInfo) = onItemChanged(index, itemInfo)
    override fun onItemsReplaced(index: Int, oldItemInfoList: List<ItemInfo>, newItemInfoList: List<ItemInfo>) {}
    open fun onDetach() {}
}

/**
 * Screen whose list is rebuilt by updateHSIListAndScrollbar; finishUpdate hands the result to the
 * adapter and scrollbar while the screen is shown. Any feed change rebuilds it.
 */
abstract class ViewModelScreen(mainViewModel: LauncherComponent, screenTag: Int, visiblePanels: Array<Int>) :
    HomeScreenType(mainViewModel, screenTag, visiblePanels) {

    /**
     * Rebuilds the list; finishUpdate runs only when this returns true.
     */
    abstract fun updateHSIListAndScrollbar(): Boolean

    override fun bind() {
        if (updateHSIListAndScrollbar()) finishUpdate()
    }

    /** Shown again: the list is rebuilt. */
    override fun refresh() {
        super.refresh()
        bind()
    }

    open fun finishUpdate() {
        // Off screen the rebuilt items are kept but not pushed to the grid, adapter or scrollbar;
        // setCurrentScreen is called with false and then with true, in that order.
        if (isInAdapter) {
            viewModel.iconGrid.setScreen(this)
            adapter.setHomeItems(items)
            viewModel.scrollbar.setCurrentScreen(this, false)
            viewModel.scrollbar.setCurrentScreen(this, true)
        }
    }

    /**
     * The added, updated and removed lists are ignored; any change rebuilds the whole list.
     */
    override fun onItemsChanged(addedItemInfoList: List<ItemInfo>, updatedItemInfoList: List<ItemInfo>, removedItemInfoList: List<ItemInfo>) = bind()
    override fun onItemsReplaced(index: Int, oldItemInfoList: List<ItemInfo>, newItemInfoList: List<ItemInfo>) = bind()
    override fun onItemChanged(itemId: Int, itemInfo: ItemInfo) = bind()
}

/** Asynchronously built screen; the fast scroller shows from fastScrollMinItemCount rows. */
abstract class BaseAsyncScreen(
    mainViewModel: LauncherComponent,
    screenTag: Int = 16,
    visiblePanels: Array<Int> = arrayOf(),
    val fastScrollMinItemCount: Int = 0
) : UpdateAllAsyncScreen(mainViewModel, screenTag, visiblePanels) {
    open fun isEnabled(): Boolean = true
    open fun getInputText(): CharSequence = ""
    open fun onAttach() {}
    open fun onAttached() {}
    open fun onDetached() {}
    open fun onDestroy() {}

    /**
     * Order matters to subclasses: the base refresh, then onAttach, then onAttached; detaching
     * runs onDetached and then onDestroy.
     */
    override fun refresh() {
        super.refresh()
        onAttach()
        onAttached()
    }

    override fun onDetach() {
        super.onDetach()
        onDetached()
        onDestroy()
    }

    /**
     * Both names lead to the same full rebuild through bind.
     */
    fun startUpdate() = bind()
    fun refreshResults() = bind()
}

/**
 * Check-list screen: rows toggle items in selection; the done button (FAB) stores the selection
 * through updateSelection/reloadData.
 */
abstract class ListScreen(mainViewModel: LauncherComponent, type: Int, visiblePanels: Array<Int>) :
    UpdateAllAsyncScreen(mainViewModel, type, visiblePanels) {
    val screenManager: ScreenManager get() = viewModel.homeScreen
    /**
     * By default each read calls getBlacklistItems, which gives a new empty list.
     */
    open val selection: List<ItemInfo> get() = getBlacklistItems()
    open fun getBlacklistItems(): MutableList<ItemInfo> = ArrayList()
    val recommendationComparator: Comparator<ItemInfo> get() = ItemInfo.getComparator(viewModel)

    fun component() = viewModel
    fun themedContext() = context

    fun toggleSelection(itemInfo: ItemInfo) {
        // selection must return a MutableList or the cast fails; the item is removed if present,
        // else added, e.g. [a, b] toggled with b gives [a].
        val selected = selection as MutableList<ItemInfo>
        if (!selected.remove(itemInfo)) selected.add(itemInfo)
        if (isInAdapter) viewModel.iconGrid.setScreen(this)
    }

    /** Done: stores the selection. */
    fun onDone() {
        // The selection is stored before reloadData runs; both do nothing unless overridden.
        updateSelection()
        reloadData()
    }

    open fun updateSelection() {}
    open fun reloadData() {}
    open fun onStop() {}
    open fun onClose() {}
    open fun onUpdateRequest() = bind()

    override fun onDetach() {
        super.onDetach()
        onStop()
        onClose()
    }

    fun updateHsiList(list: List<BaseHSI>) = setItems(list)
    fun updateSections(list: List<SectionIndexer.IndexSection>) = setSections(list)
}

/**
 * All apps (screen 1): every visible app in SMART_SORT or A-Z order, with letter sections and the
 * settings section last; its toolbar holds the search field.
 */
class AllAppsScreen(mainViewModel: LauncherComponent) : UpdateAllAsyncScreen(mainViewModel, 1, arrayOf(7, 9)) {
    override val title: CharSequence? get() = context.getText(dralalio.launcher.R.string.all_apps)

    fun enableToolbar() {
        if (isInAdapter) viewModel.iconGrid.setScreen(this)
    }

    /**
     * The hidden items are read before leaving the caller's context; sorting and row building run
     * on Dispatchers.Default, and setItems and setSections run back on the caller's context.
     */
    override suspend fun updateHSIListAndScrollbarAsync() {
        val hidden = viewModel.feedManager.hiddenFeed.items
        val indexer = withContext(Dispatchers.Default) {
            val apps = viewModel.saveSystem.getSortedItemInfos().filter { it !in hidden }.sortedWith(ItemInfo.getComparator(viewModel))
            // The size is one header plus one row per app, e.g. 40 visible apps give 41.
            SectionIndexer(viewModel, apps.size + 1).apply {
                addHsi(ClockBaseItem(viewModel, viewModel.dimensionUnits.headerHeight))
                for (app in apps) addHsi(InfoHsi(viewModel, app))
                // The settings section is added after all app rows, so it comes last.
                addSection(viewModel.scrollbar.getSettingsSection())
            }
        }
        setItems(indexer.hsiList)
        setSections(indexer.sections)
    }
}

/** Edit favourites (screen 6): favourites with drag handles; the new order is saved after each drag. */
class EditHomeScreen(mainViewModel: LauncherComponent) : HomeScreenType(mainViewModel, 6, arrayOf(4)) {
    override val title: CharSequence? get() = context.getText(dralalio.launcher.R.string.edit_favorites)
    override val doneIcon: TintedDrawable? = TintedDrawable(context, dralalio.launcher.R.drawable.ic_done_white_24dp)

    override fun bind() {
        val list = ArrayList<BaseHSI>()
        list += ClockBaseItem(viewModel, viewModel.dimensionUnits.headerHeight)
        for (info in viewModel.feedManager.favoritesFeed.items) list += InfoHsi(viewModel, info, 11)
        setItems(list)
    }

    /**
     * Unlike ViewModelScreen, the list is built before super.refresh runs.
     */
    override fun refresh() {
        bind()
        super.refresh()
    }

    /**
     * Both positions must be app rows, so the header at index 0 can neither move nor be a target,
     * e.g. canMove(3, 0) is false; indexes outside hsiList throw.
     */
    fun canMove(from: Int, to: Int): Boolean = hsiList[from] is InfoHsi && hsiList[to] is InfoHsi
}

/** Hidden apps (screen 2): the apps hidden from all lists; done opens the editor (screen 10). */
class HsiSelectScreen(mainViewModel: LauncherComponent) : HomeScreenType(mainViewModel, 2, arrayOf(9)) {
    override val title: CharSequence? get() = context.getText(dralalio.launcher.R.string.hidden_apps)
    override val doneIcon: TintedDrawable? = TintedDrawable(context, dralalio.launcher.R.drawable.ic_edit_white_24dp)

    override fun bind() {
        val list = ArrayList<BaseHSI>()
        list += ClockBaseItem(viewModel, viewModel.dimensionUnits.headerHeight)
        for (info in viewModel.feedManager.hiddenFeed.items) list += InfoHsi(viewModel, info)
        setItems(list)
    }

    /**
     * A replaced range in an observed feed rebuilds the whole list.
     */
    override fun onItemsReplaced(index: Int, oldItemInfoList: List<ItemInfo>, newItemInfoList: List<ItemInfo>) = bind()
}

/** Info-card test screen (13): every info card. */
class UsageHistoryScreen(mainViewModel: LauncherComponent) : HomeScreenType(mainViewModel, 13, arrayOf()) {
    override fun bind() {
        val list = ArrayList<BaseHSI>()
        list += ClockBaseItem(viewModel, viewModel.dimensionUnits.headerHeight)
        // Info types 0 to 16 give 17 cards after the header, none tied to an item.
        for (infoType in 0..16) list += InfoScreenItem(viewModel, null, infoType)
        setItems(list)
    }
}
