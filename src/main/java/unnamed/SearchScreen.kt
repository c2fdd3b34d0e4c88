/*
 * Builds the result list for a search screen from the current query text, rebuilding it through
 * the base class's async update. With an empty query it shows recent apps not pinned in the hidden
 * feed, followed by the helper's shortcuts. Otherwise it scores stored items and recent-feed items
 * by where the normalized query occurs in their labels, then appends shortcut matches and any
 * matching web suggestions. Web suggestions arrive through onComplete, which stores them and
 * triggers another update. Shortcuts become SesameItemInfo objects kept in a small LRU cache keyed
 * by id, so repeated rebuilds reuse them.
 */
package unnamed

import android.text.TextUtils
import android.util.LruCache
import dralalio.launcher.core.LauncherComponent
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

class SearchScreen(mainViewModel: LauncherComponent): BaseAsyncScreen(mainViewModel, 5, arrayOf(9)),
    SuggestOnComplete {

    companion object {
        private const val SHORTCUT_CACHE_SIZE = 10
    }

    private val enabled = true

    private var queryText = ""

    private val searchItemInfo = ClockBaseItem(mainViewModel, mainViewModel.dimensionUnits.getDefault())

    private val itemRepository = mainViewModel.feedManager

    /**
     * Holds up to 10 shortcut items; an evicted id that reappears gets a new item with a new sort
     * index.
     */
    private val entryCache = LruCache<String, SesameItemInfo>(SHORTCUT_CACHE_SIZE)

    private val nextIndex = AtomicInteger(0)
    /**
     * Each read increments the counter, so the first shortcut item gets 1, the next 2, and so on.
     */
    private val nextSortIndex: Int
        get() = nextIndex.incrementAndGet()

    private var lastWebResults: SearchResults? = null

    private val queryNormalizer = SectionNameGenerator(mainViewModel)

    init {
        setItems(ArrayList(0))
    }

    fun isQueryEmpty(): Boolean = queryText.isEmpty()

    /** The toolbar slides in with the search field, which opens once it is in. */
    override val title: CharSequence? get() = context.getText(dralalio.launcher.R.string.home_search_hint)

    override fun isEnabled() = enabled

    override fun getInputText(): CharSequence {
        return queryText
    }

    override fun onComplete(results: SearchResults) {
        val previous = lastWebResults
        // Results are stored only if none are stored yet, or if they come from a later iteration
        // with a different query term. A newer result for the same term is ignored.
        if ((previous == null) || (previous.iter < results.iter && previous.queryTerm != results.queryTerm)) {
            lastWebResults = results
            startUpdate()
        }
    }

    override fun onAttach() {

    }

    override fun onDetach() {
        super.onDetach()
        mainViewModel.tasks.setSearchActive(false)
        // The query is logged before it is cleared, so only a non-empty query is recorded.
        if (!TextUtils.isEmpty(queryText)) mainViewModel.eventLogger.logSearch(queryText)
        queryText = ""
    }

    fun updateQuery(newQueryString: String) {
        queryText = newQueryString
        refreshResults()
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        // The query is copied before suspending, so a concurrent updateQuery cannot switch which
        // list is built. A null list from a cancelled build leaves the current items in place.
        val queryTextCache = queryText
        val list = when (queryTextCache.isNotEmpty()) {
            true -> getSearchHsiList(queryTextCache)
            false -> getEmptyQueryHsiList()
        }
        list?.let {
            setItems(it)
        }
    }

    private suspend fun getEmptyQueryHsiList(): List<BaseHSI> = withContext(Dispatchers.Default) {
        val recentIds = mainViewModel.appUsageTracker.getRecentlyUsedIds()
        val rawShortcuts = mainViewModel.shortcutHelper.sesameShortcuts
        // Returns an empty list, without even the search item, when there are neither recent ids
        // nor shortcuts.
        if (recentIds.isEmpty() && rawShortcuts.isEmpty()) return@withContext ArrayList<BaseHSI>(0)
        val pinnedItemInfos = itemRepository.hiddenFeed.items
        val resultList = ArrayList<BaseHSI>()
        resultList += searchItemInfo
        val firstShortcutSectionIndex = resultList.size
        resultList.addAll(recentIds.mapNotNull { recentId ->
            mainViewModel.saveSystem.getAppItemInfo(recentId)?.run {
                // Recent apps that are not draggable, or are already in the hidden feed, are
                // dropped.
                val acceptUsageTracker = isDraggable && !pinnedItemInfos.contains(this)
                return@run if (acceptUsageTracker) this else null
            }?.let { SearchHsi(mainViewModel, it, 3) }
        })
        rawShortcuts.forEach {
            // 1 while nothing has been added after the search item yet, else 0
            val isFirstShortcutEntry = if (resultList.size == firstShortcutSectionIndex) 1 else 0
            resolveShortcut(it)?.let {

                resultList += SearchHsi(mainViewModel, it, isFirstShortcutEntry)
            }
        }
        resultList
    }

    private suspend fun getSearchHsiList(rawQuery: String): List<BaseHSI>? {
        val webResults = lastWebResults
        val normalized = queryNormalizer.toSectionName(rawQuery, false)
        return withContext(Dispatchers.Default) {
            // Stored web suggestions are used only when they were produced for this exact
            // normalized query. Otherwise the screen passes itself as the callback so new
            // suggestions can arrive.
            val queryCached = webResults?.queryTerm == normalized
            // A single-character query matches only labels starting with it and skips the shortcut
            // search.
            val queryTermIsSingleChar = normalized.length == 1
            val sortedScorableAllList = mainViewModel.saveSystem.getSortedItemInfos().filter { it !in itemRepository.hiddenFeed.items }.mapNotNull { itemInfo ->
                matchInfo(itemInfo, normalized, queryTermIsSingleChar)
            }.sorted()
            val sortedScorableUserHistoryList = itemRepository.recentFeed.items.mapNotNull { itemInfo ->
                matchInfo(itemInfo, normalized, queryTermIsSingleChar)
            }.sorted()
            // Checked after the matching and again after the shortcut search; returning null keeps
            // a stale list from being set.
            if (!isActive) return@withContext null
            val shortcutSearchResults = if (queryTermIsSingleChar) null else mainViewModel.shortcutHelper.searchShortcuts(normalized,
                if (queryCached) null else this@SearchScreen)
            if (!isActive) return@withContext null
            val result = mutableListOf<BaseHSI>()
            result += searchItemInfo
            val firstShortcutSectionIndex = result.size

            sortedScorableAllList.forEach { scorableInfo ->
                val isFirstOfSection = if (result.size == firstShortcutSectionIndex) 1 else 0
                result += SearchHsi(mainViewModel, scorableInfo.getItemInfo(), isFirstOfSection)
            }
            // Recent-feed matches always carry 2 and, unlike the list above, are not filtered
            // against the hidden feed.
            sortedScorableUserHistoryList.forEach { scorableInfo ->
                result += SearchHsi(mainViewModel, scorableInfo.getItemInfo(), 2)
            }
            if (shortcutSearchResults != null) {

                shortcutSearchResults.shortcutResults?.forEach {
                    resolveShortcut(it)?.let { shortcut ->
                        val isFirstOfSection = if (result.size == firstShortcutSectionIndex) 1 else 0
                        result += SearchHsi(mainViewModel, shortcut, isFirstOfSection)
                    }
                }
            }
            if (queryCached) {
                webResults!!.suggestions.forEach {
                    resolveShortcut(it)?.let { shortcut ->
                        val isFirstOfSection = if (result.size == firstShortcutSectionIndex) 1 else 0
                        result += SearchHsi(mainViewModel, shortcut, isFirstOfSection)
                    }
                }
            }
            // A list of size one holds only the search item, so a QueryHsi for the raw text is
            // added unless the text starts with a slash. The query is non-empty on this path, so
            // index 0 exists.
            if (result.size == 1 && rawQuery[0] != '/') {
                result += QueryHsi(mainViewModel, rawQuery)
            }
            result
        }
    }

    private fun resolveShortcut(shortcut: SesameShortcut): SesameItemInfo? {
        val shortcutId = shortcut.id
        // Shortcuts without an id produce no item and are left out of the results.
        if (shortcutId != null) {
            val cachedEntry = entryCache[shortcutId]
            if (cachedEntry != null) return cachedEntry
            val newEntry = SesameItemInfo(mainViewModel, shortcut, nextSortIndex)
            entryCache.put(shortcut.id, newEntry)
            return newEntry
        }
        return null
    }

    private fun matchInfo(itemInfo: ItemInfo, query: String, usePrefixMatch: Boolean): ScoredItem? {
        // With prefix matching on, any surviving match has index 0.
        if (usePrefixMatch && !itemInfo.normalizedLabel.startsWith(query)) return null

        val matchIdx = itemInfo.normalizedLabel.indexOf(query)
        if (matchIdx != -1) return ScoredItem(itemInfo, matchIdx)
        return null
    }

    class ScoredItem(private val itemInfo: ItemInfo, private val sortOrder: Int): Comparable<ScoredItem> {
        fun getItemInfo() = itemInfo

        /**
         * A lower match position sorts first; for example, query "ma" scores 0 in "mail" and 2 in
         * "gmail", so "mail" comes first.
         */
        override fun compareTo(other: ScoredItem): Int {
            return sortOrder - other.sortOrder
        }
    }
}
