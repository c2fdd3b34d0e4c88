package dralalio.launcher.notification

import dralalio.launcher.util.PackageUser

class NotificationEntryMap(private var callback: BadgeInfo.BadgeCallback) : HashMap<PackageUser, BadgeInfo>() {
	/** Total number of notifications in all entries. */
	var notificationCount = 0
		private set

	override fun clear() {
		for (k in keys) {
			// Each entry is cleared before the map drops it.
			this[k]?.clearNotifications()
		}
		notificationCount = 0
		super.clear()
	}

	/** Calls `removeFromEntry` with the notification's package user. */
	fun removeNotification(notification: LauncherNotification) {
		removeFromEntry(notification.getPackageUser(), notification)
	}

	/**
	 * Removes [notification] from the entry of [packageUser] and drops the entry once it is empty.
	 */
	private fun removeFromEntry(packageUser: PackageUser, notification: LauncherNotification) {
		val entry = this[packageUser]
		if (entry != null && entry.removeNotification(notification)) {
			if (entry.getNotifications().isEmpty()) {
				remove(packageUser)
			}
			// Counted down only when the entry really held the notification. The entry is dropped
			// once empty, so no key maps to an empty entry.
			notificationCount--
		}
	}

	/** Calls `addToEntry` with the notification's package user. */
	fun addNotification(notification: LauncherNotification) {
		addToEntry(notification.getPackageUser(), notification)
	}

	/**
	 * Adds [notification] to the entry of [packageUser], creating the entry if there is none.
	 */
	private fun addToEntry(packageUser: PackageUser, notification: LauncherNotification) {
		val entry = this[packageUser]
		if (entry != null) {
			// Counted up only when the entry accepts the notification. This keeps
			// notificationCount equal to the sum of all entry sizes.
			if (entry.addNotification(notification)) {
				notificationCount++
			}
		} else {
			// A new entry starts with this one notification.
			put(packageUser, BadgeInfo(notification, packageUser, callback))
			notificationCount++
		}
	}
}
