package dralalio.launcher.notification

import android.app.PendingIntent
import android.app.RemoteAction
import android.content.Context
import android.graphics.drawable.Drawable

/** An action chip of an expanded notification: its label, icon and the intent it sends. */
class NotificationAction(val title: CharSequence, val icon: Drawable?, val actionIntent: PendingIntent) {
    companion object {
        fun fromRemoteAction(action: RemoteAction, context: Context) =
            NotificationAction(action.title, action.icon.loadDrawable(context), action.actionIntent)
    }
}
