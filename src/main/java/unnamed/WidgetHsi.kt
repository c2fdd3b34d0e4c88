/*
 * Home row that hosts the favourites widget. Its id comes from IdGenerator applied to the widget
 * id. type and sortOrder are fixed, and binding hands the widget item to a WidgetHostViewHolder. A
 * long press opens the details and is always consumed.
 */
package unnamed

import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.widget.WidgetHostViewHolder

/**
 * Home row of the favourites widget (viewType 17). A long press opens its details, with resize,
 * replace and remove.
 */
class WidgetHsi(mainViewModel: LauncherComponent, val widgetItem: WidgetItem) :
    BaseHSI(mainViewModel, 17, IdGenerator.getWidgetId(widgetItem.widgetId)), HomeHSI {

    override val type: Int get() = 2

    override val sortOrder: Int get() = 0

    override fun bindViewHolder(holder: HomeScreenAdapter.BaseViewHolder) {
        (holder as WidgetHostViewHolder).bind(widgetItem)
    }

    override fun onLongClick(viewHolder: HomeScreenAdapter.BaseViewHolder, v: View): Boolean {
        mainViewModel.detailsManager.launchFrom(v, this, widgetItem)
        return true
    }
}
