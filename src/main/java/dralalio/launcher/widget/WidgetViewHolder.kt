/*
 * Plain holder for widget tile rows: binding and clicks come from the shared BaseViewHolder, and
 * this class only adds its own name to toString.
 */
package dralalio.launcher.widget

import android.view.View
import dralalio.launcher.core.LauncherComponent
import unnamed.AdapterClickListener
import unnamed.HomeScreenAdapter

/**
 * Widget tile rows (viewTypes 18 and 20, tile_widget_home and actions_tile_widget).
 */
class WidgetViewHolder(
    mainViewModel: LauncherComponent,
    clickListener: AdapterClickListener,
    itemView: View
) : HomeScreenAdapter.BaseViewHolder(mainViewModel, clickListener, itemView) {
    override fun toString(): String {
        return "WidgetViewHolder{" + super.toString() + "}"
    }
}
