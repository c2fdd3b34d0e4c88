/*
 * Paints a filled, anti-aliased circle of one colour, centred in the drawable's bounds. Each
 * bounds change runs layoutCircle, which sets the centre and radius that draw uses. Subclasses
 * override layoutCircle, call super first, then read centerX and centerY to place their own
 * content. Alpha and colour filters are not supported.
 */
package dralalio.launcher.sesame

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

abstract class CircleDrawable(context: Context, circleColor: Int) : Drawable() {

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var radius: Float = 0f
    protected var centerX: Float = 0f
    protected var centerY: Float = 0f

    init {
        paint.color = circleColor
    }

    override fun draw(canvas: Canvas) {
        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        bounds?.let { layoutCircle(it) }
    }

    protected open fun layoutCircle(bounds: Rect) {
        val size = bounds.width()
        centerX = bounds.exactCenterX()
        centerY = bounds.exactCenterY()
        // Only the width is used. Bounds 48 wide give a radius of 22 and a diameter of 44, which
        // leaves a 2 px margin on each side.
        radius = size * (22f / 48f)
    }

    override fun setAlpha(alpha: Int) {
        // Callers that set an alpha or a colour filter get UnsupportedOperationException, while
        // getAlpha reports full opacity.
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
