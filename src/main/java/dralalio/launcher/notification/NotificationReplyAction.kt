/*
 * Holds one reply action of a notification and sends typed text back to the posting app through
 * the action's PendingIntent. The text travels as a RemoteInput result inside an otherwise empty
 * intent. A quick-reply event is logged only when the send succeeds.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.core.LauncherComponent
import unnamed.ErrorLogger

internal class NotificationReplyAction(
    val launcherNotification: LauncherNotification,
    val notificationAction: NotificationAction,
    val replyAction: Notification.Action,
    private val actionIntent: PendingIntent,
    private val remoteInput: RemoteInput,
    val replyChoices: List<CharSequence>,
) {

    fun sendReply(mainViewModel: LauncherComponent, replyText: CharSequence) {
        val intent = Intent().addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        // The text is stored under this remote input's result key, then attached with all of the
        // action's remote inputs so the receiver can read it back by that key.
        val data = Bundle().apply {
            putString(remoteInput.resultKey, replyText.toString())
        }

        RemoteInput.addResultsToIntent(replyAction.remoteInputs, intent, data)

        try {
            actionIntent.send(mainViewModel.context, 0, intent)
        } catch (e: PendingIntent.CanceledException) {
            ErrorLogger.report(mainViewModel.context)
            return
        }

        mainViewModel.eventLogger.logQuickReplySent(replyText.toString())
    }
}
