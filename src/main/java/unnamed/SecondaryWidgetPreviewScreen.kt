/*
 * Shows a list with a clock preview item at the top, followed by one preview item per widget
 * provider in widgetInfoList. The list and its scrollbar sections are built off the main thread by
 * a SectionIndexer, then handed back to the screen. The screen listens for height changes from the
 * time it is constructed until onDetach. Each height change rebuilds the clock item with the new
 * header height and swaps it into the first slot.
 */
package unnamed

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.SectionIndexer
import dralalio.launcher.util.DimensionUnits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SecondaryWidgetPreviewScreen(mainViewModel: LauncherComponent, private val widgetInfoList: List<AppWidgetProviderInfo>)

    : BaseAsyncScreen(mainViewModel, 15),

        DimensionUnits.HeightListener

{

    val minHeight: Int

    val maxHeight: Int



    private var previewItem: HSI



    override val title: CharSequence

        get() = context.getText(

            if (mainViewModel.sharedPreferences.getBoolean("favorites.widgetReplacementEnabled", false))

                R.string.pref_favorites_widget_replace

            else

                R.string.pref_favorites_widget)



    init {

        val resources = mainViewModel.context.resources

        minHeight = resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_min_height)

        maxHeight = resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_max_height)

        // Registered so a height change rebuilds the preview item; onDetach removes it again.
        mainViewModel.dimensionUnits.addListener(this, false)



        // Built with the header height at construction time; it is always added first, which is
        // why onHeightChanged can replace index 0.
        previewItem = ClockBaseItem(mainViewModel, mainViewModel.dimensionUnits.headerHeight)

    }



    override fun onDetach() {

        super.onDetach()

        mainViewModel.dimensionUnits.removeListener(this)

    }



    override fun onDetached() {}



    override suspend fun updateHSIListAndScrollbarAsync() {

        // Building the indexer runs on Dispatchers.Default, so creating every WidgetPreviewHsi
        // happens off the caller's thread.
        val sectionFactory = withContext(Dispatchers.Default) {

            val si = SectionIndexer(mainViewModel, 30)

            si.addHsi(previewItem)

            for (info in widgetInfoList) {

                si.addHsi(WidgetPreviewHsi(mainViewModel, this@SecondaryWidgetPreviewScreen, info))

            }

            si

        }



        // withContext resumes on the caller's dispatcher, so items and sections are set there,
        // after the whole list is built.
        setItems(sectionFactory.hsiList)

        setSections(sectionFactory.sections)

    }



    override fun onHeightChanged(heightUtil: DimensionUnits) {

        previewItem = ClockBaseItem(mainViewModel, heightUtil.headerHeight)



        // An empty list means the async build has not run yet; it will pick up the new previewItem
        // when it does.
        if (!items.isEmpty()) {

            items[0] = previewItem



            // When another screen is current, the adapter is not told about the change.
            if (adapter.isCurrentScreen(this)) {

                adapter.notifyItemChanged(0)

            }

        }

    }

}
