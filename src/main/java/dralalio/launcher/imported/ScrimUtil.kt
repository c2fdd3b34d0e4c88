package dralalio.launcher.imported

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.view.Gravity
import kotlin.math.max
import kotlin.math.pow

object ScrimUtil {
    /**
     * A scrim that is [color] at the [gravity] edge and fades out with a cubic curve across the
     * drawable, sampled at [stops] points.
     */
    fun makeCubicGradientScrimDrawable(color: Int, stops: Int, gravity: Int): Drawable {
        val count = max(2, stops)
        val colors = IntArray(count)
        val alpha = Color.alpha(color)
        for (i in 0 until count) {
            val f = 1f - i / (count - 1f)
            colors[i] = Color.argb((alpha * f.pow(3)).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        }
        val drawable = PaintDrawable()
        drawable.shape = RectShape()
        drawable.shaderFactory = object : ShapeDrawable.ShaderFactory() {
            override fun resize(width: Int, height: Int): Shader {
                var x0 = 0f; var y0 = 0f; var x1 = 0f; var y1 = 0f
                when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                    Gravity.LEFT -> x1 = width.toFloat()
                    Gravity.RIGHT -> x0 = width.toFloat()
                }
                when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                    Gravity.TOP -> y1 = height.toFloat()
                    Gravity.BOTTOM -> y0 = height.toFloat()
                }
                return LinearGradient(x0, y0, x1, y1, colors, null, Shader.TileMode.CLAMP)
            }
        }
        return drawable
    }
}
