/*
 * Item animator for the home screen list with a 120 ms change duration. It reuses swipeable
 * holders for updates and ends same-holder changes on media and checkable holders at once.
 */
package unnamed

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * Finishes in-place changes of media and list holders without animating them.
 */
class FeedItemAnimator : DefaultItemAnimator() {
    init {
        changeDuration = 120L
    }

    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
        // The cast assumes every holder is a BaseViewHolder; any other type throws
        // ClassCastException.
        return (viewHolder as HomeScreenAdapter.BaseViewHolder).canSwipe() || super.canReuseUpdatedViewHolder(viewHolder)
    }

    override fun animateChange(
        oldHolder: RecyclerView.ViewHolder,
        newHolder: RecyclerView.ViewHolder,
        fromLeft: Int,
        fromTop: Int,
        toLeft: Int,
        toTop: Int
    ): Boolean {
        if (newHolder === oldHolder &&
            (((oldHolder is MediaViewHolder) || oldHolder is HomeScreenAdapter.CheckableViewHolder))
        ) {
            dispatchChangeFinished(oldHolder, true)
            // Returning false tells RecyclerView that no animation was scheduled for this change.
            return false
        } else {
            return super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop)
        }
    }

    companion object

}
