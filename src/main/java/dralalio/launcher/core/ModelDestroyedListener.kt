/*
 * Teardown callback that LauncherModel.onModelDestroyed runs before its coroutines are cancelled.
 */
package dralalio.launcher.core

interface ModelDestroyedListener {
    fun onModelDestroyed()
}
