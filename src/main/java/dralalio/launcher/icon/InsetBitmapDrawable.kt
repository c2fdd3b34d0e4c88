/*
 * Draws a bitmap scaled into a smaller rectangle centered within the drawable's bounds, with the
 * margin derived from the inset fraction.
 */
package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect

/**
 * A BitmapDrawableWrapper that contains insets.
 *
 */
class InsetBitmapDrawable(bitmap: Bitmap, inset: Float) : BitmapDrawableWrapper(bitmap) {
    /**
     * The inset of this [Drawable].
     */
    private val inset = (1.0f - inset) / 2f

    /**
     * The bounds of this [Drawable].
     */
    private var bounds = Rect(0, 0, bitmap.getWidth(), bitmap.getHeight())

    override fun draw(canvas: Canvas) {
        // Scales the whole bitmap into the inset rectangle computed in onBoundsChange rather than
        // into the full bounds.
        canvas.drawBitmap(bitmap, null, bounds, paint)
    }

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)

        if (bounds == null) {
            return
        }

        val width = bounds.right - bounds.left
        // Example: an inset of 0.8 gives a field of 0.1, so a width of 100 yields a 10-pixel
        // margin, applied to all four sides, giving Rect(10, 10, 90, 90) for bounds of 0..100.
        val insetSize = width * inset

        this.bounds = Rect((bounds.left + insetSize).toInt(), (bounds.top + insetSize).toInt(),
                (bounds.right - insetSize).toInt(), (bounds.bottom - insetSize).toInt())
    }
}
