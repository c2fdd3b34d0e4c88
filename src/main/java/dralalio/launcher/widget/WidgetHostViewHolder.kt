/*
 * A full-width FrameLayout row that holds the favourites widget's host view, which it fetches from
 * the widget host on each bind. bind records the widget and view and moves the view into this row
 * when needed. updateSize then asks the widget to fit the row: forced when called from bind,
 * unforced from every later layout pass.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherComponent
import unnamed.AdapterClickListener
import unnamed.HomeScreenAdapter
import unnamed.WidgetItem

/**
 * Home row (viewType 17) that shows the favourites widget's host view. The widget is sized once
 * the row has a width: on bind when it is laid out already, else on its first layout.
 */
class WidgetHostViewHolder(
    mainViewModel: LauncherComponent,
    clickListener: AdapterClickListener,
    parent: ViewGroup
) : HomeScreenAdapter.BaseViewHolder(
    mainViewModel,
    clickListener,
    FrameLayout(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
) {
    private val container = itemView as FrameLayout
    private var widget: WidgetItem? = null
    private var hostView: AppWidgetHostView? = null

    init {
        // Runs on every layout change of the row, unforced, unlike the call from bind.
        itemView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateSize(false) }
    }

    fun bind(widget: WidgetItem) {
        this.widget = widget
        val view = mainViewModel.widgetHost.getHostView(itemView.context, widget)
        // The one host view moves to whichever holder binds the widget last.
        if (view == null || view.parent !== container) {
            // A null view leaves the row empty; otherwise any earlier child is removed before the
            // view is adopted.
            container.removeAllViews()
            if (view != null) {
                (view.parent as? ViewGroup)?.removeView(view)
                // A view can have only one parent, so it is first detached from the holder that
                // showed it before.
                container.addView(view)
            }
        }
        hostView = view
        updateSize(true)
    }

    private fun updateSize(force: Boolean) {
        val widget = widget ?: return
        val view = hostView ?: return
        // Skipped before the first layout (width 0) and after another holder has taken the view;
        // the layout listener retries once the row has a width.
        if (itemView.width > 0 && view.parent === container) {
            widget.updateWidgetSize(itemView, view, force)
        }
    }

    override fun toString(): String {
        return "WidgetHostViewHolder{" + super.toString() + "}"
    }
}
