/*
 * Logs breadcrumbs at info level. A message with no arguments skips formatting, so a stray percent
 * sign cannot throw.
 */
package unnamed

import android.util.Log

/** Crash-report breadcrumbs: formatted messages kept in the log for a later crash report. */
object CrashReporter {
    private const val TAG = "CrashReporter"

    fun log(format: String, vararg args: Any?) {
        Log.i(TAG, if (args.isEmpty()) format else String.format(format, *args))
    }
}
