/*
 * Writes the activity's component name and launch intent to DebugLog at debug level.
 */
package unnamed

import android.app.Activity

/**
 * Logs which activity failed and with what intent, before the error itself is logged.
 */
fun logContextInfo(activity: Activity) {
    DebugLog.log("context: %s, intent: %s", activity.componentName, activity.intent)
}
