/*
 * Runs its callback only while the DismissView still reports a tap in progress, that is, while the
 * touch has not moved past the slop.
 */
package dralalio.launcher.util

import android.view.View

internal class DismissClickListener(private val listener: () -> Unit, private val dismissView: DismissView) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (DismissView.isTapInProgress(dismissView)) {
            listener.invoke()
        }
    }
}
