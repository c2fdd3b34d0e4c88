package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Evens out the visual size of icons of different shapes: an icon whose opaque area covers more
 * of its square than a circle does is shrunk until it covers as much as the circle.
 */
class IconScaler private constructor(private val size: Int) {

    fun scaleFor(drawable: Drawable): Float {
        if (size <= 0) return 1f
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val oldBounds = drawable.copyBounds()
        drawable.setBounds(0, 0, size, size)
        drawable.draw(Canvas(bitmap))
        drawable.bounds = oldBounds

        val pixels = IntArray(size * size)
        bitmap.getPixels(pixels, 0, size, 0, 0, size, size)
        val covered = pixels.count { Color.alpha(it) > ALPHA_THRESHOLD }
        if (covered == 0) return 1f
        val coverage = covered.toFloat() / pixels.size
        return min(1f, sqrt(CIRCLE_COVERAGE / coverage))
    }

    companion object {
        private const val ALPHA_THRESHOLD = 40
        // The share of a square that its inscribed circle covers (pi / 4)
        private const val CIRCLE_COVERAGE = 0.7854f

        fun forSize(size: Int): IconScaler = IconScaler(size)
    }
}
