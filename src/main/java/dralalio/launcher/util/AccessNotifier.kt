/*
 * Shows a long toast reminding the user that notification dots need notification access.
 */
package dralalio.launcher.util

import android.content.Context
import android.widget.Toast
import dralalio.launcher.R

object AccessNotifier {
    /** Reminds that notification dots need notification access. */
    fun showReminder(context: Context) {
        Toast.makeText(context, R.string.notification_access_reminder, Toast.LENGTH_LONG).show()
    }
}
