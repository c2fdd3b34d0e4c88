/*
 * Extends GestureDetector so the home list can also report overscroll. A flag, reset on every
 * ACTION_DOWN, lets only the first overscroll of a touch act. A pull at the top expands the
 * notification shade by reflection on the status bar service. A pull at the bottom posts a call
 * that opens all apps.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import dralalio.launcher.core.LauncherApplication

/**
 * Gestures on the home list: the listener's fling and long press, and pulling the list past its
 * end once per touch: down past its top opens the notification shade, up past its bottom opens
 * all apps from home.
 */
class GestureHelper(private val context: Context, listener: GestureDetector.OnGestureListener) :
        GestureDetector(context, listener) {

    private var overscrollHandled = false
    private val handler = Handler(Looper.getMainLooper())

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Reset before the event is passed on, so each new finger-down can trigger one overscroll
        // action again.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) overscrollHandled = false
        return super.onTouchEvent(ev)
    }

    /**
     * The list could not scroll further; [atTop] when it was pulled down at its top. All apps open
     * after the list's scroll step, which must not change its items.
     */
    fun onOverscroll(atTop: Boolean) {
        if (overscrollHandled) return
        overscrollHandled = true
        if (atTop) expandNotifications() else handler.post { LauncherApplication.getLauncherComponent(context).scrollbar.openAllApps() }
    }

    @SuppressLint("WrongConstant")
    private fun expandNotifications() {
        try {
            // The statusbar service and its expandNotificationsPanel method are not public API,
            // hence the string name and reflection. A null service simply returns.
            val statusBar = context.getSystemService("statusbar") ?: return
            statusBar.javaClass.getMethod("expandNotificationsPanel").invoke(statusBar)
        } catch (e: Exception) {
            // Devices without the method keep the shade closed.
        }
    }
}
