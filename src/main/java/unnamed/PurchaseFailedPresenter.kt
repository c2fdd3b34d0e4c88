/*
 * Fills a shared error view with details of the model's last purchase failure. It sets the title,
 * message, retry button and contact button. Retry hands control back to the model, and contact
 * builds an error mail.
 */
package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.ClipboardHelper

class PurchaseFailedPresenter(
    activity: PurchaseProActivity,
    val purchaseModel: PurchaseModel) : ErrorView(activity) {

    override fun showFailure() {
        // With no recorded failure, the view is left untouched.
        val exception = purchaseModel.lastFailure ?: return
        // An unpurchased result counts as canceled. That selects the not-completed header and
        // appends the refund note.
        val canceled = !exception.purchase.isPurchased
        val header = if (canceled) R.string.purchase_not_completed else R.string.purchase_failed
        val msg = StringBuilder()
        // Only response code 2 selects the time message; any other code gets the unknown-failure
        // text.
        if (exception.responseCode == 2) {
            msg.append(activity.getString(R.string.purchase_failed_time))
        } else {
            msg.append(activity.getString(R.string.purchase_failed_unknown))
        }

        msg.append(' ')
        msg.append(activity.getString(R.string.purchase_failed_contact_developer))
        msg.append("\n\n")
        // A null message is appended as the text "null".
        msg.append(exception.message)
        if (canceled) {
            msg.append("\n\n")
            msg.append(activity.getString(R.string.purchase_not_completed_refund))
        }

        titleView.visibility = View.VISIBLE
        titleView.text = activity.getString(header)

        messageView.visibility = View.VISIBLE
        messageView.text = msg

        retryButton.visibility = View.VISIBLE
        retryButton.text = activity.getText(R.string.purchase_failed_button_retry)

        contactButton.visibility = View.VISIBLE
        contactButton.text = activity.getText(R.string.purchase_failed_button_contact)

        retryButton.setOnClickListener { _ -> purchaseModel.retry() }

        contactButton.setOnClickListener { view ->
            val subject = activity.getString(R.string.purchase_failed_error_mail_subject)
            // The mail text is formatted from the failure message, a fixed version string and the
            // order id.
            val content = activity.getString(R.string.purchase_failed_error_mail_text,
                exception.message, "0.16.1",
                exception.purchase.orderId)
            ClipboardHelper.sendErrorMail(activity, subject, content)
        }

    }
}
