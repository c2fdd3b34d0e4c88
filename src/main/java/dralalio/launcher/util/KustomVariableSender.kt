/*
 * Broadcasts a screen variable to another app. The input is collapsed to -1 for null, 0 or 1 as
 * given, and 2 for anything else, so 5 sends 2. One shared intent is reused, and its value extra
 * is replaced on each call.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent

object KustomVariableSender {

    private val KUSTOM_INTENT: Intent = Intent("org.kustom.action.SEND_VAR")
            .putExtra("org.kustom.action.EXT_NAME", "niagara-launcher")
            .putExtra("org.kustom.action.VAR_NAME", "screen")

    @JvmStatic
    fun sendScreenVariable(c: Context, value: Int?) {
        val variableValue = when (value) {
            null -> -1
            0 -> 0
            1 -> 1
            else -> 2
        }
        c.sendBroadcast(KUSTOM_INTENT.putExtra("org.kustom.action.VAR_VALUE", variableValue))
    }

}
