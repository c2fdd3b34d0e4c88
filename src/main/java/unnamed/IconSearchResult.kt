/*
 * Binds and handles taps for one icon tile in an icon-pack picker, using the host's drawable cache
 * keyed by position. Binding shows a cached drawable at once when caching is on. Otherwise it
 * clears the image and loads the drawable on the IO dispatcher in a coroutine, which it hands to
 * the holder's replaceJob. A tap applies the cached or freshly loaded drawable through the host.
 */
package unnamed

import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A tile (view type 15) with one icon of a pack. position is the icon's place in the pack's full
 * list, so it keys the host's icon cache the same way on every screen of the pack.
 */
class IconSearchResult(
    mainViewModel: LauncherComponent,
    private val host: IconPickerHost,
    val icon: IconItem,
    val position: Int
) : BaseHSI(mainViewModel, 15) {

    override fun bindViewHolder(holder: HomeScreenAdapter.BaseViewHolder) {
        holder as AsyncImageViewHolder
        // Underscores become spaces, so a name such as ic_alarm_clock shows as "ic alarm clock".
        holder.headerTextView.text = icon.name.replace('_', ' ')
        val cached = if (host.cacheEnabled) host.getCachedIcon(position) else null
        if (cached != null) {
            holder.applyIconDrawable(cached)
            return
        }
        // Clearing first keeps a recycled holder from showing the previous tile's icon while the
        // load runs.
        holder.applyIconDrawable(null)
        holder.replaceJob(mainViewModel.launch {
            val drawable = withContext(Dispatchers.IO) { icon.loadDrawable() }
            if (drawable != null) {
                if (host.cacheEnabled) host.cacheIcon(position, drawable)
                holder.setIconDrawable(drawable)
            }
        })
    }

    override fun onItemClick(viewHolder: HomeScreenAdapter.BaseViewHolder, v: View) {
        // If both the cache and loadDrawable give null, the tap ends without applying anything.
        val drawable = host.getCachedIcon(position) ?: icon.loadDrawable() ?: return
        host.applyIcon(drawable)
    }
}
