/*
 * schedule posts a single reused CheckForLongPress after the system long-press timeout, and cancel
 * removes it. When the check runs on an attached, focused view, it fires the long click and sets
 * triggered. Callers read that flag through isTriggered.
 */
package dralalio.launcher.util

import android.view.View
import android.view.ViewConfiguration

/**
 * Helper to keep track of when a view should trigger a long click.
 */
class LongPressHelper(val view: View, val longClickListener: View.OnLongClickListener?) {

    private fun setTriggered(value: Boolean) {
        triggered = value
    }

    private var triggered = false
    fun isTriggered() = triggered

    private val timeout = ViewConfiguration.getLongPressTimeout()
    private var pendingCheck: CheckForLongPress? = null

    fun schedule() {
        triggered = false
        // Resets triggered first so that a long press from an earlier gesture does not carry into
        // this one.
        view.postDelayed(pendingCheck ?: CheckForLongPress().also { pendingCheck = it }, timeout.toLong())
    }

    fun cancel() {
        triggered = false
        pendingCheck?.let {
            view.removeCallbacks(it)
            pendingCheck = null
        }
    }

    inner class CheckForLongPress : Runnable {
        override fun run() {
            if (view.parent != null && view.hasWindowFocus() && !isTriggered()) {
                // Falls back to the view's own performLongClick when no listener is given. Only a
                // true result clears the pressed state and marks the press as triggered.
                if ((longClickListener?.onLongClick(view) ?: view.performLongClick())) {
                    view.isPressed = false
                    setTriggered(true)
                }
            }
        }
    }
}
