/*
 * Draws a tinted child drawable centred over a CircleDrawable circle. The constructor tints the
 * child and copies this drawable's visibility, state and level to it. Each bounds change first
 * lays out the circle, then sizes the child around the same centre, and draw paints the circle
 * before the child. Intrinsic and minimum sizes come from the child.
 */
package dralalio.launcher.sesame

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import dralalio.launcher.R
import androidx.core.content.ContextCompat

class CircleIconDrawable(
        context: Context,
        private val childDrawable: Drawable,
        childTint: Int,
        circleColor: Int = ContextCompat.getColor(context, R.color.grey_100)
) : CircleDrawable(context, circleColor) {

    init {
        childDrawable.setTint(childTint)
        childDrawable.setVisible(isVisible, true)
        childDrawable.setState(state)
        childDrawable.setLevel(level)
        invalidateSelf()
    }

    override fun layoutCircle(bounds: Rect) {
        super.layoutCircle(bounds)
        val size = bounds.width()
        // childSize is half the side of the child's square. For a width of 44, 44 × 0.27272728 ≈
        // 12, so the child spans 24 px around the centre.
        val childSize = size * 0.27272728f

        // Coordinates are truncated by toInt, so the child can end up one pixel smaller or shifted
        // when the centre falls on a fraction.
        childDrawable.setBounds((centerX - childSize).toInt(), (centerY - childSize).toInt(),
                (centerX + childSize).toInt(), (centerY + childSize).toInt())
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        childDrawable.draw(canvas)
    }

    /**
     * Reporting the child's intrinsic size means a layout that uses it gives the circle the
     * child's natural size.
     */
    override fun getIntrinsicHeight(): Int {
        return childDrawable.intrinsicHeight
    }

    override fun getIntrinsicWidth(): Int {
        return childDrawable.intrinsicWidth
    }

    override fun getMinimumHeight(): Int {
        return childDrawable.minimumHeight
    }

    override fun getMinimumWidth(): Int {
        return childDrawable.minimumWidth
    }

}
