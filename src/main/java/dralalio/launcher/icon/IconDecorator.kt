package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.Drawable
import dralalio.launcher.R
import dralalio.launcher.core.LauncherModel

/**
 * Themes an icon that the pack has no drawable for: the pack's back image, the icon shrunk by the
 * pack's scale, cut by the mask image, and the upon image on top (the appfilter convention).
 */
class IconDecorator(private val pack: IconPack, model: LauncherModel) {
    private val size = model.context.resources.getDimensionPixelSize(R.dimen.app_icon_size)
    private val back: Drawable? = pack.iconBack?.let { pack.loadDrawable(it) }
    private val upon: Drawable? = pack.iconUpon?.let { pack.loadDrawable(it) }
    private val mask: Drawable? = pack.iconMask?.let { pack.loadDrawable(it) }

    fun decorate(icon: Drawable): Drawable {
        if (back == null && upon == null && mask == null) return icon
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        back?.apply { setBounds(0, 0, size, size); draw(canvas) }

        val layer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val layerCanvas = Canvas(layer)
        val inset = ((1f - pack.scale) * size / 2f).toInt()
        icon.setBounds(inset, inset, size - inset, size - inset)
        icon.draw(layerCanvas)
        mask?.let {
            // The opaque part of the mask is cut out of the icon
            val maskBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            it.setBounds(0, 0, size, size)
            it.draw(Canvas(maskBitmap))
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            layerCanvas.drawBitmap(maskBitmap, 0f, 0f, paint)
        }
        canvas.drawBitmap(layer, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))

        upon?.apply { setBounds(0, 0, size, size); draw(canvas) }
        return BitmapDrawableWrapper(result)
    }
}
