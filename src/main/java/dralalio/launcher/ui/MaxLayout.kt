/*
 * A FrameLayout that caps its measured width and height at limits read from the MaxLayout XML
 * attributes. Every constructor calls readAttributes, and onMeasure narrows any parent measure
 * spec larger than a limit to an AT_MOST spec of that limit.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import dralalio.launcher.R
import dralalio.launcher.util.logError

/**
 * Frame layout with optional maxHeight and maxWidth constraints
 */

class MaxLayout : FrameLayout {

    /**
     * MAX_VALUE means there is no limit; a value assigned in code takes effect only on the next
     * measure pass.
     */
    var maxWidth = Integer.MAX_VALUE
    var maxHeight = Integer.MAX_VALUE

    constructor(context: Context) : super(context) {
        readAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        readAttributes(context, attrs)
    }

    /**
     * With no attributes, the defaults are kept; the current values serve as fallbacks, and the
     * typed array is recycled even if reading fails.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        attrs ?: return

        val array = context.obtainStyledAttributes(attrs, R.styleable.MaxLayout, 0, 0)

        try {
            maxWidth = array.getDimensionPixelSize(R.styleable.MaxLayout_maxWidth, maxWidth)
            maxHeight = array.getDimensionPixelSize(R.styleable.MaxLayout_maxHeight, maxHeight)
        } finally {
            array.recycle()
        }
    }

    /**
     * Example: with a spec of EXACTLY 1200 and maxWidth 800, the width spec becomes AT_MOST 800,
     * while a spec of 600 is passed through unchanged. An EXACTLY spec above the cap therefore
     * turns into AT_MOST, so the frame may measure smaller than the cap. If measuring throws, an
     * error is logged and the original specs are measured again.
     */
    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            super.onMeasure(
                when {
                    MeasureSpec.getSize(widthMeasureSpec) > maxWidth -> MeasureSpec.makeMeasureSpec(
                        maxWidth,
                        MeasureSpec.AT_MOST
                    )
                    else -> widthMeasureSpec
                },
                when {
                    MeasureSpec.getSize(heightMeasureSpec) > maxHeight -> MeasureSpec.makeMeasureSpec(
                        maxHeight,
                        MeasureSpec.AT_MOST
                    )
                    else -> heightMeasureSpec
                }
            )
        } catch (e: Exception) {
            logError(RuntimeException("MaxHeightException"))

            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
