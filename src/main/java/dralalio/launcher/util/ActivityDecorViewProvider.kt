/*
 * Returns an activity's window decor view each time it is invoked as a function.
 */
package dralalio.launcher.util

import android.app.Activity
import android.view.View

class ActivityDecorViewProvider(private val activity: Activity) : () -> View {
    override fun invoke(): View {
        return activity.window.decorView
    }
}
