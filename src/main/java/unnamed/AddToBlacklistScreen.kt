/*
 * Shows the app list as selectable rows so the user can choose which apps go into the hidden feed.
 * Edits go to a private copy of the hidden feed's items, and that copy is written back to the feed
 * only in reloadData, after screenManager.onDestroy and before the screen switch. Rows are rebuilt
 * off the main thread through the async update hook, and height changes from the registered
 * listener trigger a refresh until onClose unregisters it.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.SectionIndexer
import dralalio.launcher.util.DimensionUnits
import dralalio.launcher.util.TintedDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddToBlacklistScreen(mainViewModel: LauncherComponent) : ListScreen(mainViewModel, 10, arrayOf(9)), DimensionUnits.HeightListener {

    override val doneIcon = TintedDrawable(context, R.drawable.ic_done_white_24dp)
    private val toolbar = ColorAndWallpaperInfo.createDefault(mainViewModel.context)
    /**
     * A copy, so row toggles change only this list until reloadData writes it back to the feed.
     */
    private val blacklistItems = ArrayList(mainViewModel.feedManager.hiddenFeed.items)
    private var blacklistCount = 0

    init {
        mainViewModel.dimensionUnits.addListener(this, false)
    }

    override fun reloadData() {
        super.reloadData()
        screenManager.onDestroy()
        // Replaces the feed's items with the edited copy.
        viewModel.feedManager.hiddenFeed.setItems(blacklistItems)
        screenManager.switchToScreen(2)
    }

    override fun getBlacklistItems(): MutableList<ItemInfo> = blacklistItems

    fun getBlacklistCount() = blacklistCount

    override suspend fun updateHSIListAndScrollbarAsync() {
        var countTotal = 0
        // Loading, sorting and row building run on Dispatchers.Default; the results are assigned
        // after withContext returns.
        val sectionFactory = withContext(Dispatchers.Default) {
            val items = viewModel.saveSystem.getAppItemInfos()
            items.sortWith(ItemInfo.getComparator(viewModel))
            countTotal = items.size

            // Capacity is one header row plus one row per app; for 40 apps it is 41.
            SectionIndexer(viewModel, items.size + 1).also {
                it.addHsi(ClockBaseItem(viewModel, viewModel.dimensionUnits.headerHeight))

                for (item in items)
                    // A row starts selected when its app is already in the blacklist copy.
                    it.addHsi(SelectableItemHsi(viewModel, this@AddToBlacklistScreen, item, item in blacklistItems))
            }
        }

        hsiList = sectionFactory.hsiList
        sections = sectionFactory.sections
        // Holds the total app count, not the number selected.
        blacklistCount = countTotal
    }

    fun setBlacklistCount(count: Int) {
        blacklistCount = count
    }

    override val header get() = toolbar

    /**
     * The quantity is the number of selected apps, and the format gets both the selected count and
     * the total, such as 3 and 40.
     */
    override val title get() =
        viewModel.context.resources.getQuantityString(R.plurals.blacklist_toolbar,
                blacklistItems.size, blacklistItems.size, blacklistCount)

    override fun onUpdateRequest() = refresh()

    override fun onClose() {
        super.onClose()
        viewModel.dimensionUnits.removeListener(this)
    }

    override fun onHeightChanged(heightUtil: DimensionUnits) = refresh()
}
