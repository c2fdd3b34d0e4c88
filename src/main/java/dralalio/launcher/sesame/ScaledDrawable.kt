/*
 * The constructor tints the child and copies this drawable's visibility, state and level to it.
 * Every bounds change re-lays out the child from the new width. Intrinsic and minimum sizes are
 * taken from the child, so the drawable reports the child's natural size.
 */
package dralalio.launcher.sesame

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * Fills the canvas with backgroundColor and centres the child at scale times the width.
 */
class ScaledDrawable(
        private val childDrawable: Drawable,
        childTint: Int,
        backgroundColor: Int,
        private val scale: Float
) : SolidColorDrawable(backgroundColor) {

    init {
        childDrawable.setTint(childTint)
        childDrawable.setVisible(isVisible, true)
        childDrawable.setState(state)
        childDrawable.setLevel(level)
        invalidateSelf()
    }

    private fun layoutChild(bounds: Rect) {
        val centerX = bounds.exactCenterX()
        val centerY = bounds.exactCenterY()
        val size = bounds.width()
        // childSize is half the child's side. Scale 0.5 on width 96 gives 24, so the child is a 48
        // px square about the centre. Height is ignored.
        val childSize = size * (scale / 2f)

        childDrawable.setBounds((centerX - childSize).toInt(), (centerY - childSize).toInt(),
                (centerX + childSize).toInt(), (centerY + childSize).toInt())
    }

    override fun draw(canvas: Canvas) {
        // The background is painted first with drawColor, which fills the canvas clip rather than
        // only the bounds, so the child is drawn on top of it.
        super.draw(canvas)
        childDrawable.draw(canvas)
    }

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

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        bounds?.let(this::layoutChild)
    }

}
