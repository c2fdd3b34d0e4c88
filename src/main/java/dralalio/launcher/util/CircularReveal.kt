/*
 * Holds shared interpolators and a float property for physics-based animation of a view's
 * elevation. It also builds circular reveal animators whose radius always reaches every corner of
 * the view, wherever the center lies.
 */
package dralalio.launcher.util

import android.animation.Animator
import android.view.View
import android.view.ViewAnimationUtils
import kotlin.math.hypot
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.dynamicanimation.animation.FloatPropertyCompat

object CircularReveal {
    val decelerateInterpolator = DecelerateInterpolator(1.5f)
    val accelerateDecelerateInterpolator = AccelerateDecelerateInterpolator()
    val accelerateInterpolator = AccelerateInterpolator(1.5f)
    /**
     * Reads and writes View.elevation, so a dynamic animation such as a spring can drive a view's
     * shadow height.
     */
    val elevationProperty = object : FloatPropertyCompat<View>("elevation") {
        override fun getValue(obj: View): Float = obj.elevation
        override fun setValue(obj: View, value: Float) {
            obj.elevation = value
        }
    }

    fun createCircularReveal(view: View, centerX: Int, centerY: Int, reverse: Boolean = false): Animator {
        val widthPad = (centerX - view.width).toDouble()
        val heightPad = (centerY - view.height).toDouble()
        // The four hypot values are the distances from the center to the view's four corners, and
        // the largest becomes the radius. Example: a 100x50 view with center (20,10) gives 22.4,
        // 80.6, 44.7 and 89.4, so the radius is 89.4.
        val tl = hypot(centerX.toDouble(), centerY.toDouble())
        val bl = hypot(widthPad, centerY.toDouble())
        val tr = hypot(centerX.toDouble(), heightPad)
        val br = hypot(widthPad, heightPad)
        // The array always holds four entries, so maxOrNull never returns null here.
        val distance = arrayOf(tl, bl, tr, br).maxOrNull()!!.toFloat()

        // A forward reveal grows from 0 to the distance, and a reverse one shrinks back to 0. The
        // animator is returned unstarted.
        return ViewAnimationUtils.createCircularReveal(
                view, centerX, centerY,
                if (reverse) distance else 0f,
                if (reverse) 0f else distance
        )
    }

}
