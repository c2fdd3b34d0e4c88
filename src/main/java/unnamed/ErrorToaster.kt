/*
 * The many entry points collapse onto two paths. log writes the throwable to the Android error log
 * and adds a CrashReporter breadcrumb, and toast shows a short string resource. Variants that take
 * both a context and a throwable do both, logging first. logWarning writes only to the warning log
 * and leaves no breadcrumb.
 */
package unnamed

import android.content.Context
import android.util.Log
import android.widget.Toast
import dralalio.launcher.R

/**
 * Shows error toasts and logs throwables (non-fatal reports go to the log and the crash breadcrumbs).
 * [ErrorLogger] is the same utility under another name.
 */
object ErrorToaster {
    private const val TAG = "ErrorToaster"

    fun log(t: Throwable, message: String? = null) {
        // The message falls back from the given text to the throwable's message to its class name,
        // so the logged text is never null.
        Log.e(TAG, message ?: t.message ?: t.javaClass.name, t)
        CrashReporter.log("non-fatal: %s %s", t, message ?: "")
    }

    fun logError(t: Throwable) = log(t)

    fun logException(t: Throwable) = log(t)

    fun logWarning(t: Throwable, message: String) {
        Log.w(TAG, message, t)
    }

    fun report(t: Throwable) = log(t)

    fun reportError(t: Throwable, message: String) = log(t, message)

    fun report(context: Context) = showError(context)

    fun show(context: Context) = showError(context)

    fun showToast(context: Context) = showError(context)

    fun showError(t: Throwable) = log(t)

    fun showError(context: Context) = toast(context, R.string.error_generic)

    fun showError(context: Context, messageRes: Int) = toast(context, messageRes)

    fun showError(context: Context, t: Throwable) {
        log(t)
        showError(context)
    }

    fun showAndLog(context: Context, t: Throwable, message: String? = null) {
        log(t, message)
        showError(context)
    }

    fun showActivityNotFound(context: Context) = toast(context, R.string.activity_not_found)

    fun showNoActivityError(context: Context) = showActivityNotFound(context)

    fun showStartError(context: Context) = toast(context, R.string.error_start)

    fun showLaunchError(context: Context) = showStartError(context)

    fun showNoLocation(context: Context) = toast(context, R.string.error_no_location)

    private fun toast(context: Context, messageRes: Int) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show()
    }
}

typealias ErrorLogger = ErrorToaster

/**
 * The JVM name keeps this top-level function apart from the Throwable.logError extension, which
 * would otherwise compile to the same static signature.
 */
@JvmName("logErrorOf")
fun logError(t: Throwable) = ErrorToaster.log(t)

fun Throwable.logError() = ErrorToaster.log(this)
