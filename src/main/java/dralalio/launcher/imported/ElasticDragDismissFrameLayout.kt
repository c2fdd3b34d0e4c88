package dralalio.launcher.imported

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A frame whose content follows a vertical drag that its scrolling child could not use (past the
 * list's top or bottom). Let go beyond [dragDismissDistance] it tells its listeners to dismiss;
 * otherwise it springs back.
 */
class ElasticDragDismissFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    abstract class Callbacks {
        /** rawOffset is the drag in pixels, positive downwards. */
        open fun onDrag(rawOffset: Float) {}

        abstract fun onDragDismissed()
    }

    /** Finishes the activity, with its return transition, when its content is dragged away. */
    class DragListener(private val activity: Activity) : Callbacks() {
        override fun onDragDismissed() {
            activity.finishAfterTransition()
        }
    }

    private val dragDismissDistance = 112 * resources.displayMetrics.density
    private val dragElasticity = 0.5f
    private var totalDrag = 0f
    private val listeners = ArrayList<Callbacks>()

    fun addListener(listener: Callbacks) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Callbacks) {
        listeners.remove(listener)
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean =
        nestedScrollAxes and View.SCROLL_AXIS_VERTICAL != 0

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // While the content is dragged away, scrolling back first undoes the drag
        val undo = when {
            totalDrag > 0 && dy > 0 -> min(dy.toFloat(), totalDrag)
            totalDrag < 0 && dy < 0 -> max(dy.toFloat(), totalDrag)
            else -> 0f
        }
        if (undo != 0f) {
            dragBy(undo)
            consumed[1] = undo.toInt()
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        if (dyUnconsumed != 0) dragBy(dyUnconsumed.toFloat())
    }

    override fun onStopNestedScroll(child: View) {
        if (abs(totalDrag) >= dragDismissDistance) {
            ArrayList(listeners).forEach { it.onDragDismissed() }
        } else if (totalDrag != 0f) {
            totalDrag = 0f
            animate().translationY(0f).setDuration(200L).start()
            listeners.forEach { it.onDrag(0f) }
        }
    }

    /** Scrolling by dy (positive: towards the list's end) moves the content up by dy. */
    private fun dragBy(dy: Float) {
        totalDrag -= dy
        translationY = totalDrag * dragElasticity
        listeners.forEach { it.onDrag(totalDrag) }
    }
}
