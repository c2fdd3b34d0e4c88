/*
 * Holds one package user's notifications in an order kept by NotificationOrder.precedes and picks
 * the one to preview on its badge. Each add or remove re-runs pickPreview over the ordered list.
 * The callback is notified only when the chosen preview actually changes, or when clearing drops
 * an existing preview.
 */
package dralalio.launcher.notification

import dralalio.launcher.util.PackageUser

class BadgeInfo(launcherNotification: LauncherNotification, private val packageUser: PackageUser, private val callback: BadgeCallback) {
    interface BadgeCallback {
        fun onBadgeUpdated(user: PackageUser)
    }

    companion object {
        /**
         * Lists with fewer than two entries return their only element, or null if empty. Otherwise
         * the list is scanned for the entry that precedes all others. An entry is skipped when its
         * group key is non-null and equals the previous key that was considered. For example, with
         * keys A, A, B, the second A is skipped.
         */
        fun pickPreview(launcherNotificationList: MutableList<LauncherNotification>): LauncherNotification? = when {
            launcherNotificationList.size < 2 -> launcherNotificationList.firstOrNull()
            else -> {
                var highestPriority = launcherNotificationList[0]
                var previousGroupKey = highestPriority.getGroupKey()
                for (i in 1 until launcherNotificationList.size) {
                    val notification = launcherNotificationList[i]
                    val groupKey = notification.getGroupKey()
                    if (previousGroupKey == null || previousGroupKey != groupKey) {
                        if (NotificationOrder.precedes(notification, highestPriority)) {
                            highestPriority = notification
                        }
                        previousGroupKey = groupKey
                    }
                }
                highestPriority
            }
        }
    }

    private val notifications = ArrayList<LauncherNotification>(8)
    private var preview: LauncherNotification? = null

    init {
        addNotification(launcherNotification)
    }

    private fun updateBadgePreview() {
        val lastPreview = preview
        val newPreview = pickPreview(notifications)
        // A chosen entry that is not previewable leaves the badge with no preview at all, rather
        // than falling back to another entry.
        val isValidNote = newPreview?.isPreviewable() ?: false
        preview = if (isValidNote) newPreview else null
        if (!NotificationOrder.isSame(this.preview, lastPreview)) {
            callback.onBadgeUpdated(this.packageUser)
        }
    }

    /**
     * Returns true when the item was new. Re-adding an equal item moves it to its sorted position
     * and returns false.
     */
    fun addNotification(item: LauncherNotification): Boolean {
        if (notifications.isEmpty()) {
            notifications.add(item)
            updateBadgePreview()
            return true
        }

        val removedDuplicate = notifications.remove(item)

        // Insert where it best upholds our ordering
        var index = 0
        while (index < notifications.size) {
            val n = notifications[index]
            // Inserts before the first entry that the item precedes. An item tied with existing
            // entries therefore goes after them.
            if (NotificationOrder.precedes(item, n)) break
            index++
        }
        notifications.add(index, item)
        updateBadgePreview()
        return !removedDuplicate
    }

    /**
     * Returns the backing list itself, so callers' changes bypass the ordering and preview
     * updates.
     */
    fun getNotifications(): MutableList<LauncherNotification> {
        return notifications
    }

    fun getPreview(): LauncherNotification? {
        return preview
    }

    fun refreshNotifications() {
        // Refreshes only when a preview exists and is not suppressed. A null preview skips the
        // refresh.
        if (preview?.isBadgeSuppressed() == false) {
            notifications.forEach { it.refresh() }
        }
    }

    fun clearNotifications() {
        if (notifications.isEmpty()) return
        notifications.clear()
        // Callers are notified only if a preview was showing, since otherwise the badge looks the
        // same.
        if (preview != null) {
            callback.onBadgeUpdated(packageUser)
        }
        preview = null
    }

    fun removeNotification(launcherNotification: LauncherNotification): Boolean {
        val removedBadge = notifications.remove(launcherNotification)
        if (removedBadge) {
            updateBadgePreview()
        }
        return removedBadge
    }

    fun requestBadgeUpdate() {
        callback.onBadgeUpdated(packageUser)
    }

    override fun toString(): String {
        return "BadgeInfo{preview=${preview}, launcherNotificationList=${notifications}}"
    }
}
