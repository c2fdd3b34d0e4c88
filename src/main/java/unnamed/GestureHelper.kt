package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Gestures on the home list: the listener's fling and long press, and pulling the list down past
 * its top, which opens the notification shade once per touch.
 */
class GestureHelper(private val context: Context, listener: GestureDetector.OnGestureListener) :
        GestureDetector(context, listener) {

    private var overscrollHandled = false

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) overscrollHandled = false
        return super.onTouchEvent(ev)
    }

    /** The list could not scroll further; [atTop] when it was pulled down at its top. */
    fun onOverscroll(atTop: Boolean) {
        if (!atTop || overscrollHandled) return
        overscrollHandled = true
        expandNotifications()
    }

    @SuppressLint("WrongConstant")
    private fun expandNotifications() {
        try {
            val statusBar = context.getSystemService("statusbar") ?: return
            statusBar.javaClass.getMethod("expandNotificationsPanel").invoke(statusBar)
        } catch (e: Exception) {
            // Devices without the method keep the shade closed.
        }
    }
}
