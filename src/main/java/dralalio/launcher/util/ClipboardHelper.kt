/*
 * Sends text to the clipboard, share choosers and mail apps. Every launch goes through start,
 * which uses BinarySearchUtils.startActivity and turns a failed launch into
 * ErrorToaster.showAndLog instead of a crash.
 */
package dralalio.launcher.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import unnamed.ErrorToaster

/** Copies texts to the clipboard and hands them to sharing or mail apps. */
object ClipboardHelper {

    fun share(context: Context, clipBoardText: String, clipBoardTitle: String, emailSubject: String? = null) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The text is copied before the chooser opens, so it stays on the clipboard even if
        // sharing is cancelled.
        clipboard.setPrimaryClip(ClipData.newPlainText(clipBoardTitle, clipBoardText))
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, clipBoardText)
        if (emailSubject != null) send.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
        start(context, Intent.createChooser(send, clipBoardTitle))
    }

    /**
     * Named arguments send title to the clip label, chooser title and mail subject, and text to
     * the body.
     */
    fun share(context: Context, title: String, text: String) =
        share(context, clipBoardText = text, clipBoardTitle = title, emailSubject = title)

    fun shareText(context: Context, text: String) =
        start(context, Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))

    fun sendFeedbackMail(context: Context) =
        sendMail(context, context.getString(context.applicationInfo.labelRes.takeIf { it != 0 } ?: android.R.string.unknownName), "")

    fun sendErrorMail(context: Context, subject: String, body: String) = sendMail(context, subject, body)

    /**
     * A bare mailto: Uri leaves the recipient empty and limits the choice to mail apps.
     */
    private fun sendMail(context: Context, subject: String, body: String) =
        start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body))

    private fun start(context: Context, intent: Intent) {
        try {
            BinarySearchUtils.startActivity(context, intent)
        } catch (e: RuntimeException) {
            ErrorToaster.showAndLog(context, e)
        }
    }
}
