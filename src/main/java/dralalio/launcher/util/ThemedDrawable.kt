/*
 * Wraps a mutated copy of a drawable, so tint, alpha and rotation change only this copy.
 * applyTheme tints it with the theme's primary text colour, or white if unset. draw rotates the
 * canvas about the centre of the bounds before drawing.
 */
package dralalio.launcher.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper

/** A drawable tinted with the theme's primary text colour. */
class ThemedDrawable(drawable: Drawable?) : DrawableWrapper(drawable?.mutate()) {
    fun applyTheme(context: Context) {
        val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
        setTint(attrs.getColor(0, Color.WHITE))
        attrs.recycle()
    }

    fun applyContext(context: Context) = applyTheme(context)

    fun setOpacity(opacity: Float) {
        // Example: 0.5 gives alpha 127; values outside 0 to 1 are clamped first.
        alpha = (opacity.coerceIn(0f, 1f) * 255).toInt()
    }

    private var rotation = 0f

    /** Draws the drawable turned by [degrees] around its centre. */
    fun setRotation(degrees: Float) {
        rotation = degrees
        invalidateSelf()
    }

    override fun draw(canvas: android.graphics.Canvas) {
        val saved = canvas.save()
        canvas.rotate(rotation, bounds.exactCenterX(), bounds.exactCenterY())
        super.draw(canvas)
        canvas.restoreToCount(saved)
    }
}
