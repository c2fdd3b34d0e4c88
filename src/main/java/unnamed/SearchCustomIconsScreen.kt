/*
 * A search screen over the categories of one icon pack: search starts a request, and
 * onSearchResult takes its output back, rebinds and refreshes the adapter. refresh turns the task
 * bar's search mode on, and clearDirty turns it off and resets the paging state. Applying an icon
 * sets it on the item and turns the drag controller off.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.LruCache
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconCategory
import dralalio.launcher.icon.IconPackBase

class SearchCustomIconsScreen(
    mainViewModel: LauncherComponent,
    iconPackAbstract: IconPackBase,
    private val itemInfo: ItemInfo,
    private val iconCategoryList: List<IconCategory>
)
    :
    HomeScreenType(mainViewModel, 12, emptyArray()),
    IconPickerHost {

    override val iconPack: IconPackBase = iconPackAbstract
    private var query: String? = null
    private var lastKey: String? = null
    private val normalizer = SectionNameGenerator(mainViewModel)

    /**
     * Keyed by list position and holding up to 100 icons, with the least recently used ones
     * evicted first.
     */
    private val iconCache = LruCache<Int, Drawable>(100)
    override val cacheEnabled = true


    init {
        // An empty list is set at once, so the screen has items before the first result.
        setItems(mutableListOf())
    }

    override fun refresh() {
        super.refresh()
        viewModel.tasks.setSearchActive(true)
        viewModel.tasks.setVisible(true)

        viewModel.eventLogger.logEvent("custom_icon_search")
    }

    /**
     * A null query and an empty query both count as empty.
     */
    fun isQueryEmpty(): Boolean {
        return TextUtils.isEmpty(query)
    }

    override fun cacheIcon(position: Int, drawable: Drawable) {
        iconCache.put(position, drawable)
    }

    override fun getCachedIcon(position: Int): Drawable? {
        return iconCache.get(position)
    }


    override val subtitle: CharSequence
        get() = query ?: ""

    /**
     * Each output replaces the results; bind copies them into a new list for setItems.
     */
    private var results: List<IconSearchResult> = mutableListOf()

    override fun bind() {
        setItems(results.toMutableList())
    }

    /**
     * Resetting query and lastKey makes the next search start without any earlier paging state.
     */
    override fun clearDirty() {
        super.clearDirty()
        viewModel.tasks.setVisible(false)
        viewModel.tasks.setSearchActive(false)

        query = null
        lastKey = null
    }

    /**
     * The current results and lastKey are passed along with the new query.
     */
    fun search(query: String) {
        this.query = query

        // The request object is not kept once built.
        IconSearchRequest(
            viewModel,
            this,
            iconCategoryList,
            results,
            lastKey,
            query,
            normalizer
        )
    }

    fun onSearchResult(output: IconSearchRequest.Output) {
        // Results that arrive after this screen has stopped being current are dropped.
        if (adapter.getCurrentScreen() != this) return
        // lastKey is taken only from results that arrive while this screen is current.
        lastKey = output.lastKey
        results = output.results
        bind()
        adapter.updateItems()
    }

    override fun applyIcon(drawable: Drawable) {
        viewModel.iconProvider.setCustomIcon(itemInfo, drawable)
        // Unlike the category picker, no screen change follows.
        viewModel.dragController.setEnabled(false)
    }

    /**
     * Feed changes leave the search results as they are.
     */
    override fun onItemsChanged(
        addedItemInfoList: List<ItemInfo>,
        updatedItemInfoList: List<ItemInfo>,
        removedItemInfoList: List<ItemInfo>
    ) {

    }
}
