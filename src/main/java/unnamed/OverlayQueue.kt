/*
 * Shows queued overlay items one at a time in whichever HomeActivity is attached. attach, add and
 * close all end in showNext. showNext acts only when an activity is attached and its subActivity
 * slot is free; it then creates the view of the first visible queued item. Closing removes the
 * item, frees the slot and moves to the next item.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import dralalio.launcher.ui.HomeActivity

/**
 * Queue of the overlays ([HomeItem]s) that the home activity shows one at a time, first in first
 * out. The front item's view is held in [HomeActivity.subActivity] while an activity is attached.
 */
class OverlayQueue {
    private val items = ArrayList<HomeItem>()
    private var activity: HomeActivity? = null

    fun attach(activity: HomeActivity) {
        this.activity = activity
        // The identity check ignores the destruction of an activity that a newer attach has
        // already replaced.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && this.activity === activity) {
                // The queued items stay; the next activity shows the front one again.
                activity.subActivity = null
                this.activity = null
            }
        })
        showNext()
    }

    /**
     * Queues [item]; with [first] it is shown before every other queued item once the current
     * overlay closes.
     */
    fun add(item: HomeItem, first: Boolean = false) {
        if (first) items.add(0, item) else items.add(item)
        showNext()
    }

    /** Ends the overlay: its view animates away and the next queued item is shown. */
    fun close(view: HomeItemView) {
        // The item leaves the queue before showNext runs, so it cannot be picked again.
        items.remove(view.item)
        val activity = activity
        // The slot is freed only when this view is the one shown, so closing another view leaves
        // the current overlay in place.
        if (activity != null && activity.subActivity === view) {
            activity.subActivity = null
        }
        view.dismiss()
        view.onHidden()
        showNext()
    }

    /** The front overlay, if it may be dismissed by the user (back). */
    fun closeRemovable(): Boolean {
        val view = activity?.subActivity ?: return false
        if (!view.item.canRemove()) return false
        close(view)
        return true
    }

    private fun showNext() {
        val activity = activity ?: return
        if (activity.subActivity != null) return
        // Items that are not visible are skipped but kept, so they stay queued until they become
        // visible.
        val item = items.firstOrNull { it.isVisible() } ?: return
        activity.subActivity = item.createItem(activity)
    }
}
