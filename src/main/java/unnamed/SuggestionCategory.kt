/*
 * Defines sources of home rows and several row types built on BaseHSI. Each SuggestionCategory
 * subclass names the feed that owns its items. It builds an InfoHsi for an item, using the item's
 * index in that feed as the position, and hsiFor refuses items outside the feed.
 * MostUsedSectionUpdater refills the recent feed once per construction, in a coroutine launched on
 * the model. The other classes are rows of the add-shortcut and widget-picker screens. Each binds
 * a label and an icon into an AsyncImageViewHolder and handles its own click.
 */
package unnamed

import android.appwidget.AppWidgetProviderInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.ExtendedLauncherModel
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.SaveSystemModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.HomeScreenAdapter.BaseViewHolder

/**
 * A source of home rows: yields a row for each of its items (null: not its item).
 */
abstract class SuggestionCategory(protected val mainViewModel: LauncherComponent) {
    /**
     * Fetched through the home screen on every use, not cached.
     */
    protected val homeScreen: HomeSection get() = mainViewModel.homeScreen.getHomeScreen()
    /**
     * Recomputed through getItems on every read.
     */
    val itemInfos: List<ItemInfo> get() = getItems()

    abstract fun getItems(): List<ItemInfo>
    abstract fun createItem(itemInfo: ItemInfo): InfoHsi?

    fun hsiFor(itemInfo: ItemInfo): InfoHsi? = if (itemInfo in getItems()) createItem(itemInfo) else null

    /** Items removed from the system; the feeds drop them themselves. */
    open fun removeItemInfos(removed: List<ItemInfo>) {}
}

/** Favourites (feed 4), in their stored order. */
class PinnedHsiManager(mainViewModel: LauncherComponent) : SuggestionCategory(mainViewModel) {
    /**
     * Returns the favourites feed's items, whose order is the row order.
     */
    override fun getItems(): List<ItemInfo> = mainViewModel.feedManager.favoritesFeed.items

    /**
     * indexOf scans the list and gives -1 for an item outside the feed. hsiFor rules that out, but
     * a direct call to createItem does not.
     */
    override fun createItem(itemInfo: ItemInfo): InfoHsi =
        InfoHsi(mainViewModel, itemInfo, 0, 8, getItems().indexOf(itemInfo))
}

/** Most used apps (feed 6) that are not favourites; shown after the favourites. */
class MostUsedHsiManager(mainViewModel: LauncherComponent) : SuggestionCategory(mainViewModel) {
    override fun getItems(): List<ItemInfo> = mainViewModel.feedManager.recentFeed.items

    override fun createItem(itemInfo: ItemInfo): InfoHsi =
        InfoHsi(mainViewModel, itemInfo, 0, 11, getItems().indexOf(itemInfo))

    fun onItemChanged(feedId: Int) {}
}

/** Refills the most-used feed with the apps used in the last days, most recent first, leaving out favourites, hidden apps and those not to suggest. */
class MostUsedSectionUpdater(level1: SaveSystemModel, mostUsedSection: MostUsedHsiManager) {
    init {
        // Runs once for each constructed updater.
        level1.launch {
            // Recent ids and their app items are read on the IO dispatcher; ids without an app
            // item are dropped by mapNotNull. The coroutine then resumes to set the feed.
            val apps = withContext(Dispatchers.IO) {
                (level1 as ExtendedLauncherModel).appUsageTracker.getRecentlyUsedIds().mapNotNull { level1.saveSystem.getAppItemInfo(it) }
            }
            val feeds = level1.feedManager
            // An app is kept only when it is in none of the favourites, hidden and all feeds. The
            // order from getRecentlyUsedIds is preserved.
            feeds.recentFeed.setItems(apps.filter { !feeds.favoritesFeed.contains(it) && !feeds.hiddenFeed.contains(it) && !feeds.allFeed.contains(it) })
        }
    }
}

/** Header row of one app on the add-shortcut screen (viewType 24). */
class AppShortcutItem(
    mainViewModel: LauncherComponent,
    packageManager: PackageManager,
    applicationInfo: ApplicationInfo,
    previewHelper: SectionNameGenerator
) : BaseHSI(mainViewModel, 24, applicationInfo.packageName.hashCode().toLong() shl 20) {
    /**
     * Label and icon are loaded once, at construction. The row id is the package name's hash
     * shifted 20 bits left; for example, hash 3 gives 3145728.
     */
    val label: String = packageManager.getApplicationLabel(applicationInfo).toString()
    val icon: Drawable? = packageManager.getApplicationIcon(applicationInfo)

    override fun bindViewHolder(holder: BaseViewHolder) {
        holder as AsyncImageViewHolder
        holder.headerTextView.text = label
        holder.applyIconDrawable(icon)
    }
}

/** Shortcut row of the add-shortcut screen (viewType 25): a tap adds it to the favourites. */
class ShortcutItem(mainViewModel: LauncherComponent, private val shortcut: ItemInfo, private val appIcon: Drawable?) :
    BaseHSI(mainViewModel, 25, shortcut.infoID.pack().toLong()) {

    override fun bindViewHolder(holder: BaseViewHolder) {
        holder as AsyncImageViewHolder
        holder.headerTextView.text = shortcut.label
        // Shows the app's icon until the shortcut's own icon has loaded.
        if (shortcut.iconLoaded) holder.applyIconDrawable(shortcut.icon) else holder.applyIconDrawable(appIcon)
    }

    override fun onItemClick(viewHolder: BaseViewHolder, v: View) {
        // Pins the shortcut first, then switches to the main screen.
        mainViewModel.shortcutHelper.pinItem(shortcut)
        mainViewModel.homeScreen.switchToMainScreen()
    }
}

/** Widget provider row of the favourites-widget picker (viewType 16): a tap picks the widget. */
class WidgetPreviewHsi(mainViewModel: LauncherComponent, private val screen: SecondaryWidgetPreviewScreen, private val info: AppWidgetProviderInfo) :
    BaseHSI(mainViewModel, 16, info.provider.hashCode().toLong() shl 20) {

    override fun bindViewHolder(holder: BaseViewHolder) {
        holder as AsyncImageViewHolder
        val pm = context.packageManager
        holder.headerTextView.text = info.loadLabel(pm)
        // Loads the preview image on every bind and falls back to the provider's icon when there
        // is none.
        holder.applyIconDrawable(info.loadPreviewImage(context, 0) ?: info.loadIcon(context, 0))
        // Every row gets the screen's minimum height.
        holder.itemView.minimumHeight = screen.minHeight
    }

    override fun onItemClick(viewHolder: BaseViewHolder, v: View) {
        // Posts task action 28 with the provider info as payload; the handler of that action
        // completes the pick.
        mainViewModel.tasks.postActionWithPayload(28, info)
    }
}
