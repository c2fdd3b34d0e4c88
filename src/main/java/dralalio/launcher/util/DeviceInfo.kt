/*
 * Checks the API level against Lollipop each time it is read.
 */
package dralalio.launcher.util

import android.os.Build

object DeviceInfo {
    /** Lollipop (API 21) or newer. */
    val isLollipop: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
