/*
 * Loads the pack's categories once, off the main thread, taking them from the icon manager's cache
 * or filling it on a miss, then builds rows from them. Each tile gets an integer key for its icon
 * cache entry. Picking an icon sets it on the item and returns to the main screen, and the search
 * field passes the loaded categories on.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.util.LruCache
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconCategory
import dralalio.launcher.icon.IconItem
import dralalio.launcher.icon.IconPackBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The icon picker (screen 11): the icons of one pack, grouped by the pack's categories. Picking
 * one makes it the custom icon of the item; the search field opens [SearchCustomIconsScreen] on the pack.
 */
class SelectCustomIconScreen(
    mainViewModel: LauncherComponent,
    override val iconPack: IconPackBase,
    private val itemInfo: ItemInfo
) : HomeScreenType(mainViewModel, 11, emptyArray()), IconPickerHost {

    /**
     * Empty until loading finishes, so an earlier bind shows only the header.
     */
    private var categories: List<IconCategory> = emptyList()
    private val iconCache = LruCache<Int, Drawable>(100)
    override val cacheEnabled = true

    override val title: CharSequence? get() = context.getText(R.string.app_options_edit_icon)

    init {
        viewModel.launch {
            val iconManager = viewModel.iconManager
            categories = withContext(Dispatchers.IO) {
                iconManager.getCachedCategories(iconPack)
                    ?: iconPack.loadCategories().also { iconManager.setCachedCategories(iconPack, it) }
            }
            // bind runs back in the launching coroutine once categories is set.
            bind()
        }
    }

    /**
     * One tile per icon; with categories besides "All", each category gets a title row and its
     * icons. An icon keeps its place in the full list as its cache key.
     */
    override fun bind() {
        val list = ArrayList<BaseHSI>()
        list += ClockBaseItem(viewModel, viewModel.dimensionUnits.headerHeight)
        val positions = HashMap<Int, Int>()
        // Keys come from each icon's index in the first category; a repeated resId keeps its first
        // index, e.g. indexes 2 and 7 give 2.
        categories.firstOrNull()?.icons?.forEachIndexed { i, icon -> positions.getOrPut(icon.resId) { i } }
        // With more than one category the first, taken as "All", is left out of the loop; with
        // only one, that one is shown.
        val shown = if (categories.size > 1) categories.drop(1) else categories
        // Icons listed before the pack's first category belong to no category but "All"
        val categorized = shown.flatMap { it.icons }.map { it.resId }.toHashSet()
        if (categories.size > 1) {
            // Icons of the first category that no other category lists come first, with no title
            // above them.
            categories[0].icons.filter { it.resId !in categorized }.forEach { list += tile(it, positions) }
        }
        for (category in shown) {
            // Titles appear only when two or more categories are shown.
            if (shown.size > 1) list += CategoryTitle(viewModel, category.title)
            for (icon in category.icons) list += tile(icon, positions)
        }
        setItems(list)
    }

    private fun tile(icon: IconItem, positions: MutableMap<Int, Int>) =
        IconSearchResult(viewModel, this, icon, positions.getOrPut(icon.resId) { Int.MAX_VALUE - positions.size })

    /** Opens the search screen on this pack. */
    fun openPackPicker() {
        // Before loading finishes, this passes an empty category list.
        adapter.switchToLauncherScreen(SearchCustomIconsScreen(viewModel, iconPack, itemInfo, categories), true)
    }

    override fun cacheIcon(position: Int, drawable: Drawable) {
        iconCache.put(position, drawable)
    }

    override fun getCachedIcon(position: Int): Drawable? = iconCache.get(position)

    override fun applyIcon(drawable: Drawable) {
        viewModel.iconProvider.setCustomIcon(itemInfo, drawable)
        adapter.switchToMainScreen()
    }
}

/** Title row (view type 8) of an icon category. */
private class CategoryTitle(mainViewModel: LauncherComponent, private val title: String) : BaseHSI(mainViewModel, 8) {
    override fun bindViewHolder(holder: HomeScreenAdapter.BaseViewHolder) {
        (holder as HomeScreenAdapter.SectionHeaderViewHolder).headerTextView.text = title
    }
}
