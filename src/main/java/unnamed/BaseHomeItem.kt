/*
 * Builds a new home row around an existing app row, copying its item info, type and sort order but
 * giving it its own view type, grid cell and id. All swipes go through one handler object. The
 * typealiases and the itemId extension are other names for InfoHsi and stableId.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent

/** A home row that another row (the notification preview) may wrap: the app rows. */
typealias WrappedHomeItem = InfoHsi
typealias AppHomeScreenItem = InfoHsi

/** The id a wrapping row takes over from the row it wraps. */
val BaseHSI.itemId: Long get() = stableId

/** A row holding an int value that a wrapping row reads and writes through. */
interface ValueItem {
    val value: Int
    fun setValue(value: Int)
}

/**
 * Home row that stands in for [wrapped] (same item, category and order) at a grid position
 * (column, row) with a fixed id. [handleAction] takes accessibility
 * actions; a swipe goes to [swipeHandler], which carries out the dismissal.
 */
abstract class BaseHomeItem(
    mainViewModel: LauncherComponent,
    wrapped: InfoHsi,
    viewType: Int,
    val column: Int,
    val row: Int,
    id: Long
) : InfoHsi(mainViewModel, wrapped.itemInfo, viewType, wrapped.type, wrapped.sortOrder, id) {
    var flags = 0

    /**
     * Swipes end up in onDismissed, so a subclass only needs to override onDismissed to change
     * what a swipe does.
     */
    val swipeHandler = object : SwipeHandler {
        override fun onSwiped(position: Int) = onDismissed(position)
    }

    interface SwipeHandler {
        fun onSwiped(position: Int)
    }

    /** Carries out a swipe dismissal of the row at [position]. */
    protected open fun onDismissed(position: Int) {}

    open fun handleAction(position: Int, action: Int) {}

    /**
     * The direction is dropped: a swipe either way takes the same path through swipeHandler into
     * onDismissed.
     */
    override fun onSwiped(position: Int, direction: Int) = swipeHandler.onSwiped(position)
}
