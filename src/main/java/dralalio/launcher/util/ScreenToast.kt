/*
 * Shows a short toast with the raw screen type number.
 */
package dralalio.launcher.util

import android.content.Context
import android.widget.Toast

/** After every screen switch a toast names the screen type that was switched to. */
object ScreenToast {
    fun show(context: Context, screenType: Int) {
        Toast.makeText(context, "Screen $screenType", Toast.LENGTH_SHORT).show()
    }
}
