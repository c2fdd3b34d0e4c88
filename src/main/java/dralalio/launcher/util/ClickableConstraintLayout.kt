/*
 * Tracks each gesture in pressed, downX and downY, and calls clickListener on release only if the
 * finger stayed inside the touch slop. Every event except the release is also passed to the
 * ConstraintLayout base.
 */
package dralalio.launcher.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * A layout whose click is cancelled as soon as the touch moves beyond the touch slop,
 * so that dragging the view does not count as a click.
 */
class ClickableConstraintLayout : ConstraintLayout {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var clickListener: (() -> Unit)? = null

    /**
     * Read once at construction. scaledTouchSlop is already in pixels for this display.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    private var pressed = false
    private var downX = 0f
    private var downY = 0f

    /**
     * Each axis is checked separately, so the allowed area is a square rather than a circle. With
     * a slop of 8, a move of (7,7) stays inside even though its straight-line distance is about
     * 9.9.
     */
    private fun isWithinTouchSlop(x1: Float, x2: Float, y1: Float, y2: Float, touchSlop: Float): Boolean {
        return Math.abs(x1 - x2) <= touchSlop && Math.abs(y1 - y2) <= touchSlop
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            when (it.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = it.x
                    downY = it.y
                    pressed = true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Once cleared, pressed stays false until the next DOWN, so moving back inside
                    // the slop does not restore the click.
                    if (pressed && !isWithinTouchSlop(it.x, downX, it.y, downY, touchSlop)) {
                        pressed = false
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (pressed) {
                        clickListener?.invoke()
                    }
                    pressed = false
                    // Returns true without calling super, so the base class never sees the
                    // release.
                    return true
                }
                MotionEvent.ACTION_CANCEL -> {
                    pressed = false
                }
            }
        }
        // For DOWN, the value returned by super decides whether the rest of the gesture is
        // delivered to this view.
        return super.onTouchEvent(event)
    }
}
