/*
 * Delegates the main-thread assertion to BinarySearchUtils.assertMainThread.
 */
package dralalio.launcher.util

object ThreadUtils {
    fun mainThread() = BinarySearchUtils.assertMainThread()
}
