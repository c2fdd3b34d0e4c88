/*
 * Base for error states on the purchase screen. It looks up the six error views once, when
 * constructed. show hides all of them, then calls showContent and then showFailure, which
 * subclasses override to reveal and fill their own views.
 */
package unnamed

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity

/**
 * The Pro screen's error area. [show] hides its views, then a subclass shows the parts it needs.
 */
abstract class ErrorView(val activity: PurchaseProActivity) {
    /**
     * The views are looked up in the constructor, so the activity's layout must already be set
     * when a subclass is created.
     */
    val iconView: ImageView = activity.findViewById(R.id.error_icon)
    val titleView: TextView = activity.findViewById(R.id.error_title)
    val messageView: TextView = activity.findViewById(R.id.error_message)
    val buttonView: Button = activity.findViewById(R.id.error_button)
    val retryButton: Button = activity.findViewById(R.id.error_retry)
    val contactButton: Button = activity.findViewById(R.id.error_contact)

    fun show() {
        listOf(iconView, titleView, messageView, buttonView, retryButton, contactButton).forEach { it.visibility = View.GONE }
        showContent()
        showFailure()
    }

    /** Content of a screen-state error (such as no network). */
    open fun showContent() {}

    /** Content of a failed operation. */
    open fun showFailure() {}
}
