/*
 * Holds the Job that LauncherModel pairs with Dispatchers.Main and cancels.
 */
package dralalio.launcher.core

import kotlinx.coroutines.Job

class CoroutineJobHolder {
    val job = Job()
}
