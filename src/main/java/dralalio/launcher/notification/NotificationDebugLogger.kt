package dralalio.launcher.notification

import android.service.notification.StatusBarNotification

/** Writes one block per active notification for the notifications debug log. */
object NotificationDebugLogger {
    fun appendNotification(manager: NotificationDotsManager, sbn: StatusBarNotification, builder: StringBuilder, listener: NotificationListener) {
        val notification = sbn.notification
        builder.append("Key: ").append(sbn.key)
        builder.append("\nPackage: ").append(sbn.packageName)
        builder.append("\nPosted: ").append(sbn.postTime)
        builder.append("\nFlags: ").append(Integer.toHexString(notification.flags))
        builder.append("\nGroup: ").append(sbn.groupKey)
        builder.append("\nCategory: ").append(notification.category)
        val ranking = manager.getRanking(listener, sbn)
        if (ranking == null) {
            builder.append("\nRanking: none")
        } else {
            builder.append("\nRank: ").append(ranking.rank)
            builder.append("\nImportance: ").append(ranking.importance)
            builder.append("\nCan show badge: ").append(ranking.canShowBadge())
        }
        builder.append("\nExtras: ").append(notification.extras.keySet().sorted().joinToString())
        builder.append("\n\n")
    }
}
