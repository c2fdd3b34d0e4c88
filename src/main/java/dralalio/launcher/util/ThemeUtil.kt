/*
 * Reads boolean and colour attributes from a context's theme.
 */
package dralalio.launcher.util

import android.content.Context
import android.util.TypedValue

/** Values of the current theme's attributes. */
object ThemeUtil {
    fun getBoolean(context: Context, attr: Int): Boolean {
        val value = TypedValue()
        // False when the attribute is missing; otherwise any non-zero data counts as true.
        return context.theme.resolveAttribute(attr, value, true) && value.data != 0
    }

    fun getColor(context: Context, attr: Int): Int {
        val a = context.obtainStyledAttributes(intArrayOf(attr))
        try {
            // Gives 0 when the attribute holds no colour.
            return a.getColor(0, 0)
        } finally {
            a.recycle()
        }
    }
}
