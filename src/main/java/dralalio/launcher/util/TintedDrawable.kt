/*
 * Holds a mutated copy of a drawable, so tinting leaves others sharing that resource untouched,
 * and retints only when the color changes.
 */
package dralalio.launcher.util

import android.content.Context
import android.graphics.drawable.Drawable

class TintedDrawable(drawable: Drawable) {

    constructor(context: Context, drawableRes: Int)
            : this(context.getDrawable(drawableRes)!!)

    /**
     * Starts at 0, so setTintColor(0) on a new instance applies nothing.
     */
    private var tintColor = 0

    val drawable: Drawable = drawable.mutate()

    fun setTintColor(color: Int) {
        if (tintColor != color) {
            tintColor = color
            drawable.applyTint(color)
        }
    }
}
