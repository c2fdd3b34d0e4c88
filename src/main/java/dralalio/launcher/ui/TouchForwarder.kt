/*
 * Feeds each touch on a view to a GestureHelper and returns false, so the view still handles it.
 */
package dralalio.launcher.ui

import android.view.MotionEvent
import android.view.View

import unnamed.GestureHelper

internal class TouchForwarder constructor(private val gestureHelper: GestureHelper) : View.OnTouchListener {
  override fun onTouch(v: View, event: MotionEvent): Boolean {
    gestureHelper.onTouchEvent(event)
    return false
  }

}
