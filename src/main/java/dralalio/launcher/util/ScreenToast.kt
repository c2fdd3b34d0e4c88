package dralalio.launcher.util

import android.content.Context
import android.widget.Toast
import dralalio.launcher.core.LauncherApplication

/** Debug aid: in debuggable builds a toast names the screen type that was switched to. */
object ScreenToast {
    fun show(context: Context, screenType: Int) {
        if (!LauncherApplication.isDebuggable()) return
        Toast.makeText(context, "Screen $screenType", Toast.LENGTH_SHORT).show()
    }
}
