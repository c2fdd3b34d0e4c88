package dralalio.launcher.notification

/** Order of one app's notifications: by the system's rank, then newest first. */
object NotificationOrder {
    fun precedes(a: LauncherNotification, b: LauncherNotification): Boolean =
        if (a.getRank() != b.getRank()) a.getRank() < b.getRank() else a.timestamp > b.timestamp

    /** The same preview: same notification with the same content (both null counts as same). */
    fun isSame(a: LauncherNotification?, b: LauncherNotification?): Boolean =
        if (a == null || b == null) a === b
        else a.key == b.key && a.timestamp == b.timestamp && a.title == b.title && a.text.toString() == b.text.toString()
}
