/*
 * An invisible view that reports a click only when the touch never moved beyond the touch slop.
 * onTouchEvent records the down point and clears tapInProgress on a larger move. The base View
 * then turns the release into a click, and each click listener checks the flag first.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

class DismissView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    var clickWithoutMovementListener: (() -> Unit)? = null
        set(value) {
            field = value
            if (value != null) {
                setOnClickListener(DismissClickListener(value, this))
            } else {
                setOnClickListener(null)
            }
        }

    init {
        setWillNotDraw(true)
        // Registering a click listener makes the view clickable, which lets the base onTouchEvent
        // accept the DOWN and later produce the click.
        setOnClickListener {
            if (tapInProgress) {
                clickWithoutMovementListener?.invoke()
            }
        }
    }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    /**
     * Not reset on UP or CANCEL, because the click comes from the base class's release handling
     * and the flag must still hold at that point. Only the next DOWN resets it.
     */
    private var tapInProgress = false
    private var downX = 0f
    private var downY = 0f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            when (it.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = it.x
                    downY = it.y
                    tapInProgress = true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (tapInProgress) {
                        if (Math.abs(it.x - downX) > touchSlop || Math.abs(it.y - downY) > touchSlop) {
                            tapInProgress = false
                        }
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }

    companion object {
        fun isTapInProgress(view: DismissView) = view.tapInProgress
    }
}
