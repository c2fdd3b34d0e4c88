/*
 * Fills the whole canvas with one fixed colour, whatever the bounds. Subclasses draw on top after
 * calling super.draw. Alpha and colour filters throw, full alpha is reported, and opacity is
 * always translucent.
 */
package dralalio.launcher.sesame

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

abstract class SolidColorDrawable(private val color: Int) : Drawable() {

    override fun draw(canvas: Canvas) {
        canvas.drawColor(color)
    }

    override fun setAlpha(alpha: Int) {
        throw UnsupportedOperationException()
    }

    override fun getAlpha(): Int {
        return 255
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        throw UnsupportedOperationException()
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
