/*
 * Wraps another drawable and shrinks it by a uniform inset taken from scale, and reports that
 * inset as extra padding. The wrapped content no longer fills the bounds, so an opaque wrapped
 * drawable is reported as translucent.
 */
package dralalio.launcher.sesame

import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.appcompat.graphics.drawable.DrawableWrapper

class PaddedDrawable(drawable: Drawable, private val scale: Float) : DrawableWrapper(drawable) {

    private var inset = 0
    private val insetBounds = Rect()

    override fun getOpacity(): Int {
        val wrappedOpacity = super.getOpacity()
        if (wrappedOpacity == PixelFormat.OPAQUE) {
            return PixelFormat.TRANSLUCENT
        }
        // other opacities are passed through unchanged
        return wrappedOpacity
    }

    override fun getPadding(padding: Rect): Boolean {
        // The wrapped drawable's padding is kept and the inset added on each side. The method
        // reports padding as present every time.
        super.getPadding(padding)
        padding.left += inset
        padding.top += inset
        padding.right += inset
        padding.bottom += inset

        return true
    }

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)

        bounds?.let {
            // Only the width sets the inset. Width 100 and scale 0.8 give round(100 × 0.1) = 10
            // per side, so the content is 80 × 80.
            inset = Math.round(it.width() * ((1 - scale) / 2f))
            insetBounds.set(it)
            insetBounds.left += inset
            insetBounds.top += inset
            insetBounds.right -= inset
            insetBounds.bottom -= inset
            // The superclass gets the bounds twice, first in full and then inset, so the inset
            // rectangle is what the wrapped drawable keeps.
            super.onBoundsChange(insetBounds)
        }
    }

}
