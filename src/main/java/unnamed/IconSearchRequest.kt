/*
 * Runs one icon search as a coroutine on the component. Matching runs on Dispatchers.Default, then
 * the results and the normalized key go to host.onSearchResult. The caller can pass that key back
 * as lastKey, with these results as prevResults, so typing more letters narrows the earlier list.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Searches the icons of a pack by name off the main thread and hands the result to the host.
 * When the new query extends the previous one (lastKey), only the previous results are searched.
 */
class IconSearchRequest(
    mainViewModel: LauncherComponent,
    host: SearchCustomIconsScreen,
    categories: List<IconCategory>,
    prevResults: List<IconSearchResult>,
    lastKey: String?,
    query: String,
    normalizer: SectionNameGenerator
) {
    class Output(val lastKey: String?, val results: List<IconSearchResult>)

    init {
        mainViewModel.launch {
            val output = withContext(Dispatchers.Default) {
                // Underscores become spaces in both the query and the icon names, so the query
                // "arrow back" matches "arrow_back".
                val key = normalizer.toSectionName(query.replace('_', ' '), false)
                // Narrowing is valid because any name containing the longer key also contains its
                // prefix. Example: lastKey "ca" followed by key "cam" filters only the earlier
                // hits.
                val results = if (lastKey != null && key.startsWith(lastKey)) {
                    prevResults.filter { matches(normalizer, it.icon.name, key) }
                } else {
                    // An icon in several categories is listed once, at its place in the full list
                    val icons = LinkedHashMap<Int, dralalio.launcher.icon.IconItem>()
                    for (category in categories) {
                        // The first category that lists a resId wins, and the index below counts
                        // positions in this deduplicated list.
                        for (icon in category.icons) icons.getOrPut(icon.resId) { icon }
                    }
                    icons.values.withIndex()
                        .filter { matches(normalizer, it.value.name, key) }
                        .map { IconSearchResult(mainViewModel, host, it.value, it.index) }
                }
                Output(key, results)
            }
            host.onSearchResult(output)
        }
    }

    private fun matches(normalizer: SectionNameGenerator, name: String, key: String) =
        normalizer.toSectionName(name.replace('_', ' '), false).contains(key)
}
