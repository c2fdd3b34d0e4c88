package dralalio.launcher.util

import android.graphics.Bitmap
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.imported.BitmapAnalyzer

/**
 * Contains information about an icon
 */
class IconSnapshot(bitmap: Bitmap) {
    val iconHash: ByteArray? = IconLoader.hashBitmap(bitmap)
    /**
     * If hashing returns null, analysis is skipped and iconData is 0.
     */
    val iconData = if (iconHash == null) 0 else BitmapAnalyzer.analyze(bitmap)
}
