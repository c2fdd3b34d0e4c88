/*
 * Builds and wires the home RecyclerView once, in the constructor: a gesture helper for taps on
 * empty space, a layout manager that shares that helper, edge effects from the scrollbar view and
 * a touch listener that can block the list. The enabled flag gates touches, the item animator can
 * be removed and restored, and release undoes the drag helper and the adapter binding.
 */
package unnamed

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.HomeScreenLayoutManager
import dralalio.launcher.scrollbar.ScrollbarController
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView

/**
 * Sets up the home list: the shared adapter, its layout manager with overscroll, the item
 * animator, drag and drop of rows and the scrollbar.
 */
class RecyclerViewManager(
        mainViewModel: LauncherComponent,
        private val recyclerView: RecyclerView,
        scrollbarView: ScrollbarView,
        scrollbarHandle: ScrollbarHandle
) {
    private val scrollbar = ScrollbarController(mainViewModel, recyclerView, scrollbarView, scrollbarHandle)
    private val itemAnimator = FeedItemAnimator()
    private val touchHelper = ItemTouchHelper(mainViewModel.homeScreen.dragCallback)
    /**
     * Read on every intercepted touch; true lets touches reach the rows, false makes the listener
     * claim them.
     */
    private var enabled = true

    init {
        // The same helper goes to the layout manager and is fed by the touch listener below, so it
        // sees each touch before the enabled check decides anything.
        val gestureHelper = GestureHelper(recyclerView.context, object : android.view.GestureDetector.SimpleOnGestureListener() {
            // A tap on the list's empty space goes to the wallpaper, at its place on the screen.
            override fun onSingleTapUp(e: android.view.MotionEvent): Boolean {
                if (recyclerView.findChildViewUnder(e.x, e.y) == null) {
                    mainViewModel.tasks.postActionWithPayload(40, android.graphics.Point(e.rawX.toInt(), e.rawY.toInt()))
                }
                return false
            }
        })
        recyclerView.layoutManager = HomeScreenLayoutManager(mainViewModel, scrollbarView, gestureHelper)
        recyclerView.itemAnimator = itemAnimator
        recyclerView.edgeEffectFactory = scrollbarView.createEdgeFactory()
        recyclerView.adapter = mainViewModel.homeScreen.getAdapter()
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: android.view.MotionEvent): Boolean {
                gestureHelper.onTouchEvent(e)
                // While disabled the list takes every touch and does nothing with it.
                return !enabled
            }
        })
        touchHelper.attachToRecyclerView(recyclerView)
    }

    fun getScrollbar(): ScrollbarController = scrollbar

    fun startDrag(viewHolder: RecyclerView.ViewHolder) {
        touchHelper.startDrag(viewHolder)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setAnimationsEnabled(enabled: Boolean) {
        // The one animator instance is kept, so turning animations back on restores it rather than
        // making a new one.
        recyclerView.itemAnimator = if (enabled) itemAnimator else null
    }

    fun release() {
        // Detaching the drag helper and dropping the adapter leave the shared adapter no longer
        // driving this list.
        touchHelper.attachToRecyclerView(null)
        recyclerView.adapter = null
    }
}
