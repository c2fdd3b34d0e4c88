/*
 * Shows a screen of app shortcuts grouped by app, with a header preview item at the top. onShow
 * calls startUpdate, and updateHSIListAndScrollbarAsync builds the groups and a SectionIndexer on
 * Dispatchers.Default, then hands the resulting items and sections to the base screen. Shortcuts
 * are grouped per PackageUser, and each group expands into an app item followed by up to eight
 * shortcut items. Groups are ordered by label. The screen listens for header height changes from
 * init until onDestroy and swaps in a new preview item at position 0.
 */
package unnamed

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.SectionIndexer
import dralalio.launcher.util.DimensionUnits
import dralalio.launcher.util.PackageUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShortcutPreviewScreen(mainViewModel: LauncherComponent) :
    BaseAsyncScreen(
        mainViewModel,
        fastScrollMinItemCount = 16
    ),
    DimensionUnits.HeightListener {

    companion object {}

    override val subtitle: CharSequence get() = title

    override fun onShow() {
        startUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.dimensionUnits.removeListener(this)
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        val indexer = withContext(Dispatchers.Default) {
            // Keyed by PackageUser, so the same package under two users forms two separate groups.
            val groups = HashMap<PackageUser, ShortcutGroup>()
            for (shortcutItem in viewModel.shortcutHelper.allItems) {
                val packageUser = shortcutItem.packageUser
                var shortcutGroup = groups[packageUser]
                if (shortcutGroup == null) {
                    try {
                        val appInfo = packageManager.getApplicationInfo(
                            packageUser.packageName,
                            PackageManager.GET_META_DATA
                        )
                        shortcutGroup = ShortcutGroup(packageUser, appInfo)
                        groups[packageUser] = shortcutGroup
                    } catch (e: PackageManager.NameNotFoundException) {
                        // If the package is not installed, this shortcut is dropped and no group
                        // is stored, so the next shortcut from the same package repeats the
                        // lookup.
                        continue
                    }
                }
                shortcutGroup.addShortcut(shortcutItem)
            }

            val indexer = SectionIndexer(viewModel, 30).apply {
                // The preview is added first so that it sits at index 0, which onHeightChanged
                // relies on.
                addHsi(previewItem)
            }
            val comparator = ShortcutGroupComparator()
            // HashMap iteration order is unspecified, so sorting by label keeps the list stable
            // between updates.
            val sortedGroups = groups.values.sortedWith(comparator)

            for (shortcutGroup in sortedGroups) {
                for (childItem in shortcutGroup.items) {
                    indexer.addHsi(childItem)
                }
            }

            return@withContext indexer
        }

        // withContext has returned by this point, so the items and sections are set from the
        // caller's context rather than from Dispatchers.Default.
        setItems(indexer.hsiList)
        setSections(indexer.sections)
    }

    override fun onHeightChanged(heightUtil: DimensionUnits) {
        previewItem = ClockBaseItem(viewModel, heightUtil.headerHeight)
        // Before the first update the list is empty; the new previewItem is then picked up when
        // the indexer adds it on the next update.
        if (items.isNotEmpty()) {
            items[0] = previewItem
            // Only the screen the adapter is currently showing is notified, so a hidden screen
            // just keeps the replaced item.
            if (adapter.isCurrentScreen(this)) {
                adapter.notifyItemChanged(0)
            }
        }
    }

    override val title: CharSequence
    private var previewItem: BaseHSI
    val previewHelper: SectionNameGenerator
    val packageManager: PackageManager

    init {
        title = context.getText(R.string.pref_add_shortcut)
        previewItem = ClockBaseItem(mainViewModel, mainViewModel.dimensionUnits.headerHeight)
        previewHelper = SectionNameGenerator(mainViewModel)
        packageManager = mainViewModel.context.packageManager
        mainViewModel.dimensionUnits.addListener(this, false)
    }

    inner class ShortcutGroup(packageUser: PackageUser, private val applicationInfo: ApplicationInfo) {

        private val item: AppShortcutItem
        val items: List<BaseHSI>
            get() = ArrayList<BaseHSI>(shortcuts.size + 1).apply {
                add(item)
                for (shortcut in shortcuts) {
                    add(ShortcutItem(viewModel, shortcut, item.icon))
                }
            }
        private val packageName: String
        private val shortcuts: MutableList<ItemInfo> = ArrayList(8)

        fun getPackageName(): String = packageName

        // Keeps at most eight shortcuts per app.
        fun addShortcut(shortcut: ItemInfo) {
            if (shortcuts.size >= 8) {
                return
            }
            shortcuts.add(shortcut)
        }

        init {
            item = AppShortcutItem(viewModel, packageManager, applicationInfo, previewHelper)
            // The label is stored as packageName, so the comparator sorts groups by label.
            packageName = item.label
        }
    }
}
