/*
 * Fans debug and error messages out to the registered loggers; with none installed, every call is
 * dropped. The base DebugLogger prints to the Android log and appends the stack trace when a
 * throwable is given.
 */
package unnamed

import android.util.Log

/** Debug logging that reaches the installed loggers only (debug builds install one at start). */
object DebugLog {
    private val loggers = ArrayList<DebugLogger>()

    open class DebugLogger {
        open fun log(priority: Int, message: String, t: Throwable?) {
            Log.println(priority, "DebugLog", if (t == null) message else message + "\n" + Log.getStackTraceString(t))
        }
    }

    fun install(logger: DebugLogger) {
        synchronized(loggers) { loggers.add(logger) }
    }

    private fun dispatch(priority: Int, message: String, t: Throwable?) {
        // The list is copied under the lock and the loggers run outside it. A logger can therefore
        // call install without deadlock or concurrent modification.
        synchronized(loggers) { loggers.toList() }.forEach { it.log(priority, message, t) }
    }

    fun log(format: String, vararg args: Any?) =
        dispatch(Log.DEBUG, if (args.isEmpty()) format else String.format(format, *args), null)

    fun d(message: String) = log(message)

    fun log(t: Throwable) = dispatch(Log.DEBUG, t.toString(), t)

    fun logError(t: Throwable) = dispatch(Log.ERROR, t.toString(), t)

    fun logException(t: Throwable) = logError(t)
}
