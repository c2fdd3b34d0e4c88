/*
 * Maintains the home screen's rows in hsiList and keeps the list adapter in step through inserts,
 * in-place changes, moves and removals. The item-change callbacks gather the affected ItemInfos
 * into a UniqueList and pass them to applyItemInfos. applyItemInfos resolves each item through the
 * media, pinned and most-used sources, then asks the HsiUpdater to refresh type 4. The clock,
 * widget and media rows are placed by binary search with HsiComparator, so two rows with the same
 * type and sortOrder count as the same row. initSections must run first: it fills the lateinit
 * managers and sets the initialized flag that those callbacks check.
 */
package unnamed

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.imported.ClockWidget
import dralalio.launcher.notification.LauncherNotification
import dralalio.launcher.notification.NotificationDotsManager
import dralalio.launcher.util.AssistLauncher
import dralalio.launcher.util.BinarySearchUtils
import dralalio.launcher.util.DimensionUnits
import dralalio.launcher.util.HsiUpdater
import dralalio.launcher.util.TintedDrawable
import dralalio.launcher.util.UniqueList
import java.util.Collections

/**
 * Home section that keeps hsiList sorted by HsiComparator (section, then sortOrder) and updates
 * the adapter in place as feeds, items, media, clock and purchase state change. Every item in
 * hsiList must be a HomeHSI or the comparator throws.
 */
class HomeSection(mainViewModel: LauncherComponent)
    : HomeScreenType(mainViewModel, 0, 4, 6, 9, 1, 7),
        DimensionUnits.HeightListener,
        ClockWidget.TimeWatcher,
        SingleItemFeed.SingletonObserver,
        AtAGlanceManager.InfoListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        PurchaseModel.PurchaseListener,
        PurchaseModel.EntitlementsListener {
    lateinit var pinnedHSIManager: PinnedHsiManager
    lateinit var mostUsedHSIManager: MostUsedHsiManager
    lateinit var mediaSection: MediaSuggestionsController
    private var hsiSources = emptyList<SuggestionCategory>()
    private var initialized = false
    lateinit var infoManager: HsiUpdater
    lateinit var notificationManager: NotificationDotsManager
    private var clockHsi: ClockItem? = null
    private var mediaHsi: MediaNotificationHSI? = null
    private var widgetHsi: WidgetHsi? = null
    /**
     * Read once here. toggleClockSwap flips it and writes it back, and replaceClockHsi uses it to
     * choose the arguments it passes to ClockItem.
     */
    private var swapClockWithWidget = mainViewModel.sharedPreferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
    /**
     * Null when the GOOGLE_BUTTON preference is off or the drawable can't be loaded; fabIcon
     * returns this value unchanged.
     */
    private var googleButtonInfo: TintedDrawable? = createGoogleButtonInfo()
    private var hideDesktopLabels: Boolean = false
    private val hsiComparator = HsiComparator()
    private val listAdapter = adapter.getAdapter()

    private fun createGoogleButtonInfo(): TintedDrawable? {
        return if (viewModel.sharedPreferences.getBoolean("dralalio.launcher.key.GOOGLE_BUTTON", false)) {
            viewModel.context.getDrawable(R.drawable.ic_google)?.let { TintedDrawable(it) }
        } else {
            null
        }
    }

    private fun requestInfoRefresh() {
        infoManager.updateHsiForType(4)
    }

    private fun addItemInfos(itemInfoList: List<ItemInfo>) {
        for (i in itemInfoList) {
            addItemInfo(i)
        }
    }

    override fun refresh() {
        super.refresh()
        viewModel.scrollbar.updateVisibility(true)
    }

    /**
     * The property initializers above have already run, so this overwrites hideDesktopLabels from
     * preferences; passing false only reads the preference and leaves existing rows untouched.
     */
    init {
        setHideLabels(false)
        mainViewModel.atAGlanceManager.addInfoListener(this)
    }

    fun onVoiceCommand() {
        AssistLauncher.launchVoiceCommand(viewModel.context)
    }

    /** Google button (FAB) tap. */
    fun onFabClick() {
        AssistLauncher.launchGoogleNow(viewModel.context)
    }

    fun onFabLongClick(): Boolean {
        AssistLauncher.launchAssistVoice(viewModel.context)
        return true
    }

    /**
     * Order matters here. infoManager and the three sources must exist before bind builds rows and
     * before replaceClockHsi requests a refresh. initialized is set only after bind has filled the
     * list, and the listeners are registered last.
     */
    fun initSections() {
        viewModel.feedManager.widgetFeed.addObserver(this)
        infoManager = HsiUpdater(viewModel, this)
        mediaSection = MediaSuggestionsController(viewModel)
        pinnedHSIManager = PinnedHsiManager(viewModel)
        mostUsedHSIManager = MostUsedHsiManager(viewModel)
        MostUsedSectionController(viewModel, mostUsedHSIManager)
        notificationManager = viewModel.notificationHandler
        hsiSources = arrayListOf(mediaSection, pinnedHSIManager, mostUsedHSIManager)
        viewModel.clockModel.addTimeWatcher(this)
        bind()
        initialized = true
        updateInfoManager()
        viewModel.dimensionUnits.addListener(this, false)
        viewModel.dataBinder.addEntitlementsListener(this)
        viewModel.dataBinder.addPurchaseListener(this, false)
        viewModel.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Despite the name, this rebinds the clock row in place with notifyItemChanged, matching it by
     * equals against the stored clockHsi. A missing clock is logged only when the list has rows.
     */
    fun scrollToClockHsi() {
        for (i in hsiList.indices) {
            if (hsiList[i] == clockHsi) {
                adapter.notifyItemChanged(i)
                return
            }
        }

        if (hsiList.isNotEmpty()) {
            ErrorLogger.log(RuntimeException("ClockHSI not found, hsiList: $hsiList"))
        }
    }

    fun scrollToWidgetHsi() {
        if (widgetHsi == null) return
        for (i in hsiList.indices) {
            if (hsiList[i] == widgetHsi) {
                adapter.notifyItemChanged(i)
                return
            }
        }
    }

    fun replaceClockHsi() {
        val hsi = ClockItem(viewModel, swapClockWithWidget, if (swapClockWithWidget) 3 else 1)
        // replace=true swaps out any row comparing equal (same type and sortOrder) or inserts it
        // if none exists; setHsi then requests a type 4 info refresh.
        setHsi(hsi, true)
        clockHsi = hsi
    }

    fun updateInfoManager() {
        infoManager.refresh()
    }

    fun toggleClockSwap() {
        // The current clock row is removed before the flag flips, so it goes away even if the
        // rebuilt clock compares differently and lands elsewhere.
        clockHsi?.let { updateHsiList(it, false) }
        swapClockWithWidget = !swapClockWithWidget
        // Writing this key also reaches onSharedPreferenceChanged, which ignores it.
        viewModel.sharedPreferences.edit().putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", swapClockWithWidget).apply()
        replaceClockHsi()
    }

    fun setGoogleButtonInfo(tintedDrawable: TintedDrawable?) {
        googleButtonInfo = tintedDrawable
    }

    override fun onPurchaseStateChanged() {
        infoManager.updateHsiForType(10)
    }

    override fun onTimeChanged() {
        // The clock is rebound only while this screen is the current one.
        if (adapter.getCurrentScreen() == this) {
            scrollToClockHsi()
        }
    }

    fun applyItemInfos(itemInfoList: List<ItemInfo>) {
        addItemInfos(itemInfoList)
        requestInfoRefresh()
    }

    override fun onInfoChanged() {
        scrollToClockHsi()
    }

    override val fabIcon: TintedDrawable?
        get() = googleButtonInfo

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences,
                                           key: String?) {
        if (key == "dralalio.launcher.key.GOOGLE_BUTTON") {
            setGoogleButtonInfo(createGoogleButtonInfo())
            // Resetting the screen on the icon grid lets it pick up the new fabIcon; this is
            // skipped when the section isn't in the adapter.
            if (isInAdapter) viewModel.iconGrid.setScreen(this)
        }
    }

    override fun self(): HomeScreenType {
        return viewModel.homeScreen.getHomeScreen()
    }

    override fun bind() {
        // Rebuilds the list from scratch. It starts empty and walks the sources in the order
        // media, pinned, most-used.
        setItems(ArrayList())
        for (hsiHandler in hsiSources) {
            // Only rows added by earlier sources are checked, so an item offered by two sources
            // keeps the first source's row. For example, if media gives A and pinned gives A and
            // B, pinned adds only B.
            val myCount = hsiList.size
            for (itemInfo in hsiHandler.itemInfos) {
                // duplicate removal
                var i = 0
                while (i < myCount) {
                    val baseHSI = hsiList[i]
                    if (baseHSI is InfoHsi && baseHSI.itemInfo == itemInfo) {
                        // found it!
                        break
                    }
                    i++
                }
                if (i != myCount) continue // skip to next item

                val hsi = hsiHandler.hsiFor(itemInfo) ?: continue
                // The cast throws ClassCastException if the wrapped row is not an InfoHsi.
                val infoHsi = notificationManager.wrapWithNotification(hsi) as InfoHsi
                if (hideDesktopLabels) infoHsi.setLabelsHidden(true)
                // Rows are appended here in source order; only the widget and clock rows added
                // below are placed by binary search.
                hsiList.add(infoHsi)
            }
        }
        replaceWidget(viewModel.feedManager.widgetFeed.feedItem)
        replaceClockHsi()
    }

    override fun unregister() {
        super.unregister()
        viewModel.feedManager.widgetFeed.removeObserver(this)
    }

    override fun clearDirty() {
        super.clearDirty()
        viewModel.scrollbar.updateVisibility(false)
    }

    private fun replaceWidget(itemInfo: ItemInfo?) {
        DebugLog.log("replaceWidget: %s, %s", widgetHsi, itemInfo)
        if (itemInfo == null) {
            if (widgetHsi != null) {
                // Removal matches by comparator key, not by identity.
                updateHsiList(widgetHsi!!, false)
                widgetHsi = null
            }
        } else {
            // Throws ClassCastException if the widget feed holds anything other than a WidgetItem.
            val newWidgetHsi = WidgetHsi(viewModel, itemInfo as WidgetItem)
            updateHsiList(newWidgetHsi, true)
            widgetHsi = newWidgetHsi
        }
    }

    override fun onFeedReplaced(type: Int,
                                oldItemInfo: ItemInfo?,
                                newItemInfo: ItemInfo?) {
        when (type) {
            // Only feed type 5 is acted on; other types are ignored.
            5 -> replaceWidget(newItemInfo)
        }
    }

    /**
     * Moves one item's row to match what the sources now say about it. The existing row is found
     * by a linear scan on itemInfo equality, while the new position comes from binary search.
     * Returns false before initSections, or when the item has neither an old row nor a new one.
     */
    private fun addItemInfo(itemInfo: ItemInfo): Boolean {
        if (!initialized) return false
        val isInAdapter = isInAdapter
        val hsi = findHomeHsi(itemInfo)
        var existingHsi: InfoHsi? = null
        var old = -1
        for (i in hsiList.indices) {
            val v = hsiList[i]
            if (v is InfoHsi && v.itemInfo == itemInfo) {
                existingHsi = v
                old = i
                break
            }
        }
        // No source produces a row for this item any more, so its old row is dropped.
        if (hsi == null) {
            if (existingHsi == null) return false
            hsiList.removeAt(old)
            if (isInAdapter) listAdapter.notifyItemRemoved(old)
            return true
        }
        val indexToAdd = findHsiIndex(hsi, hsiList)
        // Collections.binarySearch returns -(p+1) when no equal row exists; the helper turns the
        // result into the index to insert at.
        var insertionPoint = BinarySearchUtils.insertionPoint(indexToAdd)
        if (existingHsi == null) {
            hsiList.add(insertionPoint, hsi)
            if (isInAdapter) listAdapter.notifyItemInserted(insertionPoint)
            return true
        }
        // The new row belongs in the same slot, so it is replaced and rebound instead of moved.
        if (old == insertionPoint) {
            hsiList[old] = hsi
            if (isInAdapter) listAdapter.notifyItemChanged(old)
            return true
        }
        // The new and old items are laid out differently in the list
        val compare = hsiComparator.compare(existingHsi, hsi)
        hsiList.removeAt(old)
        // insertionPoint was computed with the old row still in the list, so removing an old row
        // that sorts earlier shifts later rows down by one. Example: in [X, old, Y, Z] with the
        // new row due before Z, insertionPoint is 3. After removing old at index 1 the list is [X,
        // Y, Z], and the row goes in at 2.
        if (compare < 0) insertionPoint--
        hsiList.add(insertionPoint, hsi)
        // The adapter sees a move from the old index to the final one.
        if (isInAdapter) listAdapter.notifyItemMoved(old, insertionPoint)
        return true
    }

    override fun onEntitlementsChanged(entitlements: PurchaseModel.Entitlements) {
        infoManager.updateHsiForType(16)
    }

    /**
     * Finds the row by comparator, so any row with the same type and sortOrder matches, and
     * returns silently when none does. Payload 2 asks for a partial rebind on notification
     * updates; otherwise the row is fully rebound.
     */
    fun updateMediaHsi(mediaHSI: MediaNotificationHSI, isNotificationUpdated: Boolean) {
        val index = findHsiIndex(mediaHSI, hsiList)
        if (index < 0) return
        if (isNotificationUpdated) {
            listAdapter.notifyItemChanged(index, 2)
        } else {
            listAdapter.notifyItemChanged(index)
        }
    }

    fun setMediaNotificationPair(pair: NotificationDotsManager.MediaNotificationPair?) {
        // The previous media row is recycled first, even when it is about to be replaced.
        mediaHsi?.onRecycle()

        if (pair != null) {
            val newMediaHsi = MediaNotificationHSI(viewModel, pair)
            updateHsiList(newMediaHsi, true)
            mediaHsi = newMediaHsi
        } else {
            if (mediaHsi != null) {
                updateHsiList(mediaHsi!!, false)
                mediaHsi = null
            }
        }
    }

    fun onMediaNotificationUpdated(mediaNotification: LauncherNotification) {
        mediaHsi?.onNotificationUpdated(mediaNotification)
    }

    override fun onHeightChanged(heightUtil: DimensionUnits) {
        replaceClockHsi()
    }

    /**
     * show=false removes the comparator-equal row; show=true inserts it or replaces the existing
     * one.
     */
    fun updateHsiVisibility(hsi: BaseHSI, show: Boolean) = updateHsiList(hsi, show)

    fun setHsi(hsi: BaseHSI, replace: Boolean) {
        updateHsiList(hsi, replace)
        requestInfoRefresh()
    }

    private fun findHsiIndex(hsi: BaseHSI, items: MutableList<BaseHSI>): Int {
        return Collections.binarySearch(items, hsi, hsiComparator)
    }

    /**
     * Not found: insert at the sorted position. Found with replace true: replace the
     * comparator-equal item. Found with replace false: remove it. Non-HomeHSI items are
     * rejected because the comparator casts to that type.
     */
    private fun updateHsiList(hsi: BaseHSI, replace: Boolean) {
        if (hsi !is HomeHSI) throw RuntimeException()

        val isInAdapter = isInAdapter
        val hsiIndex = findHsiIndex(hsi, hsiList)
        if (hsiIndex < 0) {
            val hsiNewIndex = BinarySearchUtils.insertionPoint(hsiIndex)
            hsiList.add(hsiNewIndex, hsi)
            if (isInAdapter) {
                listAdapter.notifyItemInserted(hsiNewIndex)
            }
        } else if (replace) {
            hsiList[hsiIndex] = hsi
            if (isInAdapter) {
                listAdapter.notifyItemChanged(hsiIndex)
            }
        } else {
            hsiList.removeAt(hsiIndex)
            if (isInAdapter) {
                listAdapter.notifyItemRemoved(hsiIndex)
            }
        }
    }

    /**
     * The first source that yields a row wins, in the same order bind uses. The row is wrapped for
     * notification dots and given the current label setting.
     */
    private fun findHomeHsi(itemInfo: ItemInfo): InfoHsi? {
        for (handler in hsiSources) {
            val hsi = handler.hsiFor(itemInfo) ?: continue
            val infoHsi = notificationManager.wrapWithNotification(hsi) as InfoHsi
            if (hideDesktopLabels) infoHsi.setLabelsHidden(true)
            return infoHsi
        }
        return null
    }

    override fun onItemInserted(index: Int, itemInfo: ItemInfo) {
        if (!initialized) return
        mediaSection.onRefreshRequest(index)
        mostUsedHSIManager.onItemChanged(index)
        // UniqueList drops repeats, so an item present in several of these lists is applied only
        // once.
        val items = UniqueList<ItemInfo>()
        // The !! throws if there is no feed at this index.
        val shortcuts = viewModel.feedManager.feedArray[index]!!
        items.addAll(shortcuts.items)
        items.add(itemInfo)
        // Recent items are re-applied as well, unless the change came from feed index 6.
        if (index != 6) {
            items.addAll(viewModel.feedManager.recentFeed.items)
        }
        applyItemInfos(items)
    }

    /**
     * With scrollToFinish false, only the preference is read. With true, the setting is also
     * applied to every current row, and all rows are rebound when the section is in the adapter.
     */
    fun setHideLabels(scrollToFinish: Boolean) {
        hideDesktopLabels = viewModel.sharedPreferences.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false)

        if (scrollToFinish) {
            for (hsi in hsiList) {
                hsi.setLabelsHidden(hideDesktopLabels)
            }
            if (isInAdapter) adapter.notifyItemsChanged()
        }
    }

    override fun onItemMoved(index: Int, itemInfo: ItemInfo) {
        if (!initialized) return
        mediaSection.onRefreshRequest(index)
        mostUsedHSIManager.onItemChanged(index)
        val items = UniqueList<ItemInfo>()
        val shortcuts = viewModel.feedManager.feedArray[index]!!
        items.addAll(shortcuts.items)
        if (index != 6) {
            items.addAll(viewModel.feedManager.recentFeed.items)
        }
        applyItemInfos(items)
    }

    override fun onItemsReplaced(index: Int, oldItemInfoList: List<ItemInfo>, newItemInfoList: List<ItemInfo>) {
        if (!initialized) return
        super.onItemsReplaced(index, oldItemInfoList, newItemInfoList)
        mediaSection.onRefreshRequest(index)
        mostUsedHSIManager.onItemChanged(index)
        // May be slower, but avoids duplicates
        val items = UniqueList<ItemInfo>(newItemInfoList.size)
        items.addAll(oldItemInfoList)
        items.addAll(newItemInfoList)
        if (index != 6) {
            items.addAll(viewModel.feedManager.recentFeed.items)
        }
        applyItemInfos(items)
    }

    override fun onItemsChanged(addedItemInfoList: List<ItemInfo>, updatedItemInfoList: List<ItemInfo>, removedItemInfoList: List<ItemInfo>) {
        if (!initialized) return
        // Updated items only trigger a full rebind.
        if (isInAdapter && updatedItemInfoList.isNotEmpty()) adapter.notifyItemsChanged()
        if (removedItemInfoList.isNotEmpty()) {
            for (hsiHandler in hsiSources) {
                // The sources forget the removed items first, so findHomeHsi returns null for them
                // and addItemInfo drops their rows.
                hsiHandler.removeItemInfos(removedItemInfoList)
            }
            val items = UniqueList<ItemInfo>()
            items.addAll(removedItemInfoList)
            items.addAll(viewModel.feedManager.recentFeed.items)
            applyItemInfos(items)
        }
    }

    class HsiComparator : Comparator<BaseHSI> {

        override fun compare(hsi1: BaseHSI, hsi2: BaseHSI): Int {
            // Sort by section, then by sort order
            val o1 = hsi1 as HomeHSI
            val o2 = hsi2 as HomeHSI
            // Example: type 2 sortOrder 1 against type 2 sortOrder 5 gives 1 - 5 = -4, so the
            // first sorts earlier. Equal type and sortOrder gives 0, which updateHsiList treats as
            // the same row.
            val headerOrderCompare = o1.type - o2.type
            return if (headerOrderCompare != 0) headerOrderCompare else o1.sortOrder - o2.sortOrder
        }
    }
}
