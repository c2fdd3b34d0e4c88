/*
 * Adds a panel to the bottom of the activity's content frame, holding a seek bar and an OK button,
 * while the favourites widget is being resized. The seek bar's progress is an offset above the
 * widget's lowest height. Each progress step writes a new height into the widget and tells home
 * its items changed, so the row follows the bar. On dismiss the panel is removed and the height is
 * saved on the component's IO coroutine. If the widget feed holds no WidgetItem, no panel is built
 * and the view closes itself once construction is done.
 */
package unnamed

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Resize mode of the favourites widget: a bar at the bottom of home sets the widget's height
 * between its resize limits while the row follows; closing the bar (done or back) stores the
 * height.
 */
class WidgetResizeAction(mainViewModel: LauncherComponent) : HomeItem(mainViewModel) {

    override fun canRemove(): Boolean = true

    /**
     * Each call builds a new ResizeView bound to this item.
     */
    override fun createItem(activity: HomeActivity): HomeItemView = ResizeView(getViewModel(), activity, this)

    private class ResizeView(
        mainViewModel: LauncherComponent,
        activity: HomeActivity,
        item: HomeItem
    ) : HomeItemView(mainViewModel, activity, item), SeekBar.OnSeekBarChangeListener {
        // Read once at construction. It is null when the widget feed's item is absent or is not a
        // WidgetItem, and every callback below then returns early.
        private val widget = mainViewModel.feedManager.widgetFeed.feedItem as? WidgetItem
        // The content frame is a FrameLayout, so the FrameLayout params with Gravity.BOTTOM below
        // pin the panel to its lower edge.
        private val container: ViewGroup = activity.findViewById(android.R.id.content)
        private val panel = LinearLayout(activity)

        init {
            if (widget == null) {
                // Posted rather than called, so close() runs on a later main-looper turn, after
                // this constructor and createItem have returned.
                activity.window.decorView.post { close() }
            } else {
                // clampHeight(0) serves as the floor and clampHeight(Int.MAX_VALUE) as the
                // ceiling. For example, limits of 200 and 600 give max 400, and a current height
                // of 350 starts progress at 150.
                val minHeight = widget.clampHeight(0)
                val seekBar = SeekBar(activity).apply {
                    max = widget.clampHeight(Int.MAX_VALUE) - minHeight
                    progress = widget.height - minHeight
                    // The listener is attached after progress is set, so setting the start
                    // position does not call onProgressChanged.
                    setOnSeekBarChangeListener(this@ResizeView)
                }
                val doneButton = TextView(activity).apply {
                    setText(android.R.string.ok)
                    setTextColor(ContextCompat.getColor(activity, R.color.add_item_button))
                    setPadding(32, 32, 32, 32)
                    setOnClickListener { close() }
                }
                panel.apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setBackgroundColor(ContextCompat.getColor(activity, R.color.add_item_card))
                    // A width of zero with weight 1 lets the seek bar take all the width the OK
                    // button leaves.
                    addView(seekBar, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(doneButton)
                }
                container.addView(panel, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            }
        }

        // Adding the floor back turns the offset into a height: progress 150 over a floor of 200
        // asks for 350, and the outer clampHeight keeps it within the limits. This runs for every
        // change, fromUser or not.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            val widget = widget ?: return
            widget.updateHeight(widget.clampHeight(widget.clampHeight(0) + progress))
            launcherComponent.homeScreen.notifyItemsChanged()
        }

        // Touch start and stop need no work, because the height already follows every progress
        // step.
        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}

        // The panel is always removed. The height is saved only when a widget exists, on
        // Dispatchers.IO in the component's scope rather than on the main thread.
        override fun dismiss() {
            container.removeView(panel)
            val widget = widget ?: return
            launcherComponent.launch(Dispatchers.IO) { widget.saveHeight() }
        }
    }
}
