/*
 * Restarts the launcher: it starts the app's entry activity in a cleared new task, finishes this
 * activity's task stack, then kills the process.
 */
package dralalio.launcher.util

import android.app.Activity
import android.content.Intent
import android.os.Process

object RestartUtil {
    /** Starts the launcher's home screen in a fresh task, then ends this process. */
    fun restartLauncher(activity: Activity) {
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(activity.packageName)
        // The start is issued before the kill, so the system already holds the intent when the
        // process dies.
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finishAffinity()
        Process.killProcess(Process.myPid())
    }
}
