package dralalio.launcher.util

import android.graphics.Bitmap
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.imported.BitmapAnalyzer

/**
 * Contains information about an icon
 */
class IconSnapshot(bitmap: Bitmap) {
    val iconData: ByteArray? = IconLoader.toPngBytes(bitmap)
    /**
     * If encoding returns null, analysis is skipped and iconHash is 0.
     */
    val iconHash = if (iconData == null) 0 else BitmapAnalyzer.analyze(bitmap)
}
