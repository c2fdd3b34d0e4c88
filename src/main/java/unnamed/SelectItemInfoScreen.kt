/*
 * Base for a list screen where the user picks items; it keeps a mutable copy of the starting
 * selection, builds the list rows off the main thread and passes each change to applySelection.
 * The list shows a clock header, an optional subclass header, the starting selection, up to eight
 * recommendations not already chosen, and then every selectable item, each checked if the current
 * selection holds it. The screen registers for height changes at construction and unregisters in
 * onStop; a height change or refresh rebinds the list.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.SectionIndexer
import dralalio.launcher.scrollbar.SectionItem
import dralalio.launcher.util.DimensionUnits
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.TintedDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class SelectItemInfoScreen(
    mainViewModel: LauncherComponent,
    type: Int,
    private val initialSelection: List<ItemInfo>
) : ListScreen(mainViewModel, type, arrayOf(
    4,
    9
)), DimensionUnits.HeightListener {
    override val title: CharSequence
        get() {
            val size = selection.size
            return component().context.resources.getQuantityString(
                R.plurals.select_apps, size, size)
        }
    /**
     * Subclasses see each change through applySelection, which runs after the base class has
     * updated its own state.
     */
    override fun updateSelection() {
        super.updateSelection()
        applySelection(selection)
    }

    override fun refresh() = bind()

    override fun onStop() {
        super.onStop()
        component().dimensionUnits.removeListener(this)
    }

    abstract fun applySelection(newSelection: List<ItemInfo>)
    /**
     * Starts as a copy, so changes here never reach initialSelection, which keeps defining the
     * first section.
     */
    private val currentSelection: MutableList<ItemInfo> =
        ArrayList(initialSelection)
    override val doneIcon: TintedDrawable =
        TintedDrawable(themedContext(),
            R.drawable.ic_done_white_24dp)
    override val selection: List<ItemInfo>
        get() = currentSelection

    protected open fun limitRecommendations(whitelistItemInfoList: List<ItemInfo>): List<ItemInfo> {
        val list = ArrayList(whitelistItemInfoList)
        list.sortWith(recommendationComparator)
        // Keeps at most 8 items, matching the 8 spare entries in stableIds; an override that
        // returns more would index past the end of stableIds.
        return if (list.size > 8) list.subList(0, 8) else list
    }

    override fun onHeightChanged(heightUtil: DimensionUnits) = bind()

    abstract val headerInfo: BaseHSI?

    override suspend fun updateHSIListAndScrollbarAsync() {
        val result = withContext(Dispatchers.Default) {
            val whitelistItemInfoList: MutableList<ItemInfo> = ArrayList()
            for (itemInfo in component().saveSystem.getSortedItemInfos())
                if (isSelectable(itemInfo))
                    whitelistItemInfoList += itemInfo

            val recomList: MutableList<ItemInfo> = java.util.ArrayList()
            for (itemInfo in limitRecommendations(whitelistItemInfoList))
                // Items already in the starting selection are left out of the suggestions because
                // the first section lists them.
                if (isSelectable(itemInfo) && !initialSelection.contains(itemInfo))
                    recomList += itemInfo

            val indexer =
                SectionIndexer(component(), whitelistItemInfoList.size + recomList.size + 2)
            indexer.addHsi(ClockBaseItem(component(), component().dimensionUnits.headerHeight()))
            val headerInfo = headerInfo
            if (headerInfo != null) {
                indexer.addHsi(headerInfo)
            }
            for (i in initialSelection.indices) {
                val itemInfo = initialSelection[i]
                // Starting items take stable ids at indices 0 up to initialSelection.size, and
                // suggestions follow; with 3 starting items and 6 suggestions, the suggestions use
                // indices 3 to 8.
                val stableId = stableIds[i]
                indexer.addHsi(
                    SelectableItemHsi(
                        component(),
                        this@SelectItemInfoScreen,
                        itemInfo,
                        selection.contains(itemInfo),
                        stableId,
                        initialSelectionHeader
                    )
                )
            }
            for (i in recomList.indices) {
                val itemInfo = recomList[i]
                val stableId = stableIds[initialSelection.size + i]
                indexer.addHsi(
                    SelectableItemHsi(
                        component(),
                        this@SelectItemInfoScreen,
                        itemInfo,
                        selection.contains(itemInfo),
                        stableId,
                        suggestionsHeader
                    )
                )
            }
            // Rows in the full list get no stable id and no section header, and an item here may
            // also appear in one of the first two sections.
            for (itemInfo in whitelistItemInfoList) {
                indexer.addHsi(
                    SelectableItemHsi(
                        component(),
                        this@SelectItemInfoScreen,
                        itemInfo,
                        selection.contains(itemInfo)
                    )
                )
            }
            Pair(indexer, whitelistItemInfoList.size)
        }
        // Runs back on the caller's context once the Default-dispatcher work returns, so the list,
        // the sections and the count all come from one built result.
        updateHsiList(result.first.hsiList)
        updateSections(result.first.sections)
        onCountChanged(result.second)
    }

    open fun onCountChanged(count: Int) {

    }

    open fun isSelectable(itemInfo: ItemInfo): Boolean {
        return true
    }

    companion object

    private val initialSelectionHeader =
        SectionItem.ofType(
            12,
            mainViewModel.context.getString(R.string.section_initial_selection)
        )
    private val suggestionsHeader =
        SectionItem.ofType(
            6,
            mainViewModel.context.getString(R.string.add_favorites_suggestions_title)
        )

    init {
        mainViewModel.dimensionUnits.addListener(this, false)
    }

    private val stableIds: MutableList<Long> =
        IdGenerator.getDynamicIdList(initialSelection.size + 8)
}
