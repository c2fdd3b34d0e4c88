/*
 * Keeps a per-app map of active status-bar notifications in step with the notification listener,
 * and turns it into badge dots, notification lists and a paired media notification for the home
 * screen. Listener callbacks add or remove single entries in NotificationEntryMap. Connection
 * changes and setting changes run a full resync that stamps every still-active entry with one sync
 * time and removes the unstamped ones. After each change the shortcuts loader is asked to refresh
 * badges, and badge callbacks are batched for 250 ms before the home screen gets them. The fields
 * tempPackageUser and ranking are scratch objects that are refilled for each notification.
 */
package dralalio.launcher.notification

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.session.MediaController
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.widget.Toast

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.AccessNotifier
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.PackageUser
import dralalio.launcher.util.UniqueList
import dralalio.launcher.util.logError

import unnamed.AppHomeScreenItem
import unnamed.AppItemInfo
import unnamed.ErrorToaster.showActivityNotFound
import unnamed.HomeScreenItem
import unnamed.InfoHsi
import unnamed.ItemInfo
import unnamed.ScreenBase
import unnamed.SingleItemFeed

class NotificationDotsManager(private val mainViewModel: LauncherComponent) : NotificationListener.NotificationListenerCallback, BadgeInfo.BadgeCallback, SingleItemFeed.SingletonObserver {

	private val preferences = mainViewModel.sharedPreferences
	/**
	 * This object is passed as the BadgeCallback, so every BadgeInfo the map creates reports its
	 * changes back to onBadgeUpdated.
	 */
	private val notificationMap = NotificationEntryMap(this)

	/** Package users whose badges changed; flushed together in one update. */
	private var pendingBadgeUpdates: UniqueList<PackageUser> = UniqueList()

	/**
	 * Set by scheduleDotsCheck and onConnected; once the delayed checks have run it ends up true
	 * even when access is still missing.
	 */
	private var dotsVisible = false
	/**
	 * Set by onRankingUpdated and cleared only after a resync or addNewNotifications has actually
	 * read the active notifications.
	 */
	private var pendingRefresh = false
	/**
	 * The media sessions last reported by the listener; while this is empty no notification is
	 * paired with a controller.
	 */
	private var mediaControllers: List<MediaController> = emptyList()
	/**
	 * The notification currently paired with a media controller on the home screen, or null when
	 * none is shown.
	 */
	private var currentNotification: LauncherNotification? = null

	/**
	 * Both scratch objects are overwritten on every use; getRanking returns this same Ranking
	 * instance, so a caller must read it before the next call refills it.
	 */
	private val tempPackageUser = PackageUser()
	private val ranking = Ranking()

	init {
		// Lets onFeedReplaced reselect the media pairing when the feed's current app changes.
		mainViewModel.feedManager.widgetFeed.addObserver(this)

		// Only updated app items matter here: their entry is asked to refresh its notifications,
		// while added and removed items are ignored.
		mainViewModel.feedManager.addObserver(object : ScreenBase(null) {
			override fun onItemsChanged(added: List<ItemInfo>, updated: List<ItemInfo>, removed: List<ItemInfo>) {
				if (updated.isNotEmpty()) {
					for (item in updated) {
						if (item is AppItemInfo) {
							val holder = notificationMap[item.packageUser]
							holder?.refreshNotifications()
						}
					}
				}
			}
		})
		// Registered once the model is built, so the first connected/disconnected report finds the home screen.
		Handler(Looper.getMainLooper()).post { NotificationListener.registerCallback(this) }
	}

	/**
	 * The check skips the badge refresh when there is nothing to clear; NotificationEntryMap.clear
	 * also empties each entry and resets the notification count.
	 */
	private fun clearNotificationMap() {
		if (notificationMap.isNotEmpty()) {
			notificationMap.clear()
			mainViewModel.shortcutsLoader.updateBadges()
		}
	}

	/**
	 * Checks explicitly for the presence of the current package in the
	 * "enabled_notification_listeners" secure setting. It is usually sufficient to just call
	 * [NotificationListener.isAccessGranted] and then fall back on this method.
	 */
	private fun isNotificationListenerEnabled(): Boolean {
		val context = mainViewModel.context
		// The setting is one string of flattened component names, or null when no listener is
		// enabled, which yields false.
		val enabledPackages = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
		val componentName = NotificationListener.getComponentName(context)
		// Both the long and the short flattened form are looked for as substrings, because the
		// string may store either form.
		return enabledPackages != null && (enabledPackages.contains(componentName.flattenToString()) || enabledPackages.contains(componentName.flattenToShortString()))
	}

	/**
	 * Pairs the first controller, in the reported order, whose package has a media notification in
	 * the map, skipping the feed's current app. Only entries under the profile helper's user
	 * handle are searched, and the pair is cleared when nothing matches.
	 */
	private fun updateMediaSession() {

		val homeSection = mainViewModel.homeScreen.getHomeScreen()

		if (mediaControllers.isNotEmpty()) {

			// Package name of the feed's current item

			val current = mainViewModel.feedManager.widgetFeed.feedItem
			val currentApp = current?.packageUser?.packageName

			for (controller in mediaControllers) {

				// Skip the package of the feed's current item

				if (currentApp == controller.packageName) continue

				val entry = notificationMap[PackageUser(controller.packageName, mainViewModel.profileHelper.userHandle)]
				if (entry != null) for (notification in entry.getNotifications()) {
					if (notification.isMediaNotification()) {
						currentNotification = notification
						homeSection.setMediaNotificationPair(MediaNotificationPair(controller, notification))
						return
					}
				}
			}
		}

		// No media notification found

		currentNotification = null
		homeSection.setMediaNotificationPair(null)
	}

	/**
	 * Full resync. Example: the map holds 5 notifications, and the listener reports 4 of them, all
	 * ranked. Three match up-to-date entries and are stamped. One is new and is added, so the
	 * count becomes 6. Then 6 − 4 + 0 = 2 stale entries, and these are the ones still carrying an
	 * old sync time.
	 */
	private fun syncActiveNotifications() {
		if (!areDotsEnabled()) {
			clearNotificationMap()
			return
		}

		val listener = NotificationListener.getConnectedListener()
		if (listener == null) {
			clearNotificationMap()
			return  // Can't continue
		}

		// On SecurityException or OutOfMemoryError the method returns quietly and leaves the map
		// and pendingRefresh as they were; other exceptions are logged first.
		val activeNotifications: Array<StatusBarNotification>? = try {
			listener.getActiveNotifications()
		} catch (ignored: SecurityException) {
			return
		} catch (ignored: OutOfMemoryError) {
			return
		} catch (e: Exception) {
			e.logError()
			return
		}

		if (activeNotifications != null) {
			val syncTime = System.currentTimeMillis()
			var orphanCount = 0
			for (sbn in activeNotifications) {
				tempPackageUser.updateFromNotification(sbn)
				// An active notification without a ranking is counted but not stamped, so an
				// existing entry for it is removed as stale further down.
				if (!listener.getRanking(sbn, ranking)) {
					orphanCount++
					continue
				}

				var shouldAddNew = true
				val entry = notificationMap[tempPackageUser]
				// Only the first entry with the same key is examined. A stale ranking leaves
				// shouldAddNew true, so a fresh LauncherNotification is added with the new sync
				// time.
				if (entry != null) for (notification in entry.getNotifications()) {
					if (notification.hasSameKey(sbn)) {
						if (notification.isUpToDate(ranking)) {
							// Mark as still active
							notification.setSyncTime(syncTime)
							shouldAddNew = false
						}
						break
					}
				}
				if (shouldAddNew) {
					val launcherNotification = LauncherNotification(sbn, mainViewModel, ranking, syncTime)
					notificationMap.addNotification(launcherNotification)
					updateCurrentMedia(launcherNotification, true)
				}
			}

			// Remove notifications that are no longer active

			orphanCount = notificationMap.notificationCount - activeNotifications.size + orphanCount
			if (orphanCount > 0) {
				// Stale entries are collected first, because removeNotification can drop a whole
				// entry from the map, and that must not happen while the map's entries are being
				// iterated.
				val orphans: MutableList<LauncherNotification> = ArrayList(orphanCount)
				for (badgeInfo in notificationMap.entries) {
					for (launcherNotification in badgeInfo.value.getNotifications()) {
						if (syncTime != launcherNotification.getSyncTime()) {
							orphans.add(launcherNotification)
						}
					}
				}
				for (orphan in orphans) {
					notificationMap.removeNotification(orphan)
					updateCurrentMedia(orphan, false)
				}
			} else if (orphanCount < 0) {
				// A negative count means the map's counter and the listener disagree; it is only
				// logged and nothing is removed.
				RuntimeException("removeCount ($orphanCount) < 0").logError()
			}
			pendingRefresh = false
			mainViewModel.shortcutsLoader.updateBadges()
		}
	}

	fun areDotsEnabled(): Boolean {
		// An unset preference counts as enabled.
		return preferences.getBoolean(NOTIFICATION_DOTS_PREFERENCE_KEY, true)
	}

	fun hasNotificationAccess(): Boolean {
		return NotificationListener.isConnected() || isNotificationListenerEnabled()
	}

	fun noAccessPromptNeeded(): Boolean {
		// Returns false in one case only: dots are on, the listener is listed in the secure
		// setting, and it is not connected.
		return NotificationListener.isConnected() || !areDotsEnabled() || !isNotificationListenerEnabled()
	}

	/**
	 * Builds a log of the currently active notifications together with some device details.
	 */
	fun buildDebugLog(): StringBuilder? {
		val listener = NotificationListener.getConnectedListener()
		if (listener != null) {
			val res = mainViewModel.context.getString(R.string.dialog_notif_log_disclaimer)
			val statusBarNotifications = try {
				// A null list makes `!!` throw, and the generic catch below turns that into a null
				// result as well.
				listener.getActiveNotifications()!!
			} catch (e: Exception) {
				e.logError()
				return null
			}

			val builder = StringBuilder()
			builder.append(res).append('\n')
			builder.append("\nDevice: ").append(Build.PRODUCT)
			builder.append("\nManufacturer: ").append(Build.BRAND)
			builder.append("\nAndroid version: ").append(Build.VERSION.SDK_INT)
			builder.append("\nNo. of visible notifications: ").append(statusBarNotifications.size).append('\n')

			builder.append('\n')

			for (sbn in statusBarNotifications) {
				NotificationDebugLogger.appendNotification(this, sbn, builder, listener)
			}

			return builder
		}
		return null
	}

	fun isDotsVisible(): Boolean = dotsVisible

	fun isBadgingEnabled(): Boolean {
		// Platforms without the badging setting are treated as enabled; otherwise the secure value
		// defaults to 1, which is on.
		if (!LauncherUtil.hasBadgingSetting) return true
		val context = mainViewModel.context
		return Settings.Secure.getInt(context.contentResolver, "notification_badging", 1) == 1
	}

	/**
	 * Called when the setting's state changes.
	 */
	fun refreshDots() {
		// Resyncs first: turned off, this clears the map and so hides the dots.
		syncActiveNotifications()
		if (areDotsEnabled()) {
			scheduleDotsCheck()
		}
	}

	/** Asks HomeActivity to show the missing-notification-access dialog. */
	fun requestAccess() {
		mainViewModel.tasks.postAction(15)
	}

	/**
	 * Re-adds only notifications whose package already has an entry and whose key matches an entry
	 * with a stale ranking. Unknown packages are skipped, and nothing is removed or stamped. If
	 * the listener is missing or the listing fails, pendingRefresh stays set so a later call
	 * retries.
	 */
	fun addNewNotifications() {
		if (pendingRefresh && areDotsEnabled()) {
			val listener = NotificationListener.getConnectedListener()
			if (listener != null) {
				var activeNotifications: Array<StatusBarNotification>? = null
				try {
					activeNotifications = listener.getActiveNotifications()
				} catch (ignored: SecurityException) {
				} catch (ignored: OutOfMemoryError) {
				} catch (e: Exception) {
					e.logError()
				}
				if (activeNotifications != null) {
					for (sbn in activeNotifications) {
						tempPackageUser.updateFromNotification(sbn)
						if (listener.getRanking(sbn, ranking)) {
							val entry = notificationMap[tempPackageUser] ?: continue
							// Only known notifications whose ranking changed are added again
							var add = false
							for (launcherNotification in entry.getNotifications()) {
								if (launcherNotification.hasSameKey(sbn)) {
									if (!launcherNotification.isUpToDate(ranking)) add = true
									break
								}
							}
							if (add) {
								val newNotification = LauncherNotification(sbn, mainViewModel, ranking)
								notificationMap.addNotification(newNotification)
							}
						}
					}
					pendingRefresh = false
					mainViewModel.shortcutsLoader.updateBadges()
				}
			}
		}
	}

	private fun getTopNotification(packageUser: PackageUser?): LauncherNotification? {
		// The badge shown for an app is its entry's preview notification.
		return if (packageUser == null) null else notificationMap[packageUser]?.getPreview()
	}

	fun findMatchingNotification(notification: LauncherNotification): LauncherNotification? {
		val entry = notificationMap[notification.getPackageUser()]
		// Returns the first notification in the same package user's entry that the given one
		// considers equivalent.
		return entry?.getNotifications()?.firstOrNull { notification.isEquivalent(it) }
	}

	fun scheduleDotsCheck() {
		// When no prompt is needed the dots show at once. Otherwise a check runs after 60 s: if
		// access is still missing, a reminder is shown. A second check 60 s later makes the dots
		// visible either way and refreshes one info item if access is still missing.
		dotsVisible = noAccessPromptNeeded()
		if (dotsVisible) return
		// The no-argument Handler binds to the calling thread's Looper, so this must be called
		// from a thread that has one.
		Handler().postDelayed(object : Runnable {
			override fun run() {
				if (noAccessPromptNeeded()) {
					dotsVisible = true
				} else {
					AccessNotifier.showReminder(mainViewModel.context)

					Handler().postDelayed(object : Runnable {
						override fun run() {
							val result = noAccessPromptNeeded()
							dotsVisible = true
							if (result) return
							mainViewModel.homeScreen.getHomeScreen().infoManager.updateHsiForType(3)
						}
					}, 60000L)
				}
			}
		}, 60000L)
	}

	fun getRanking(listener: NotificationListener, statusBarNotification: StatusBarNotification): Ranking? {
		// Returns the shared scratch Ranking, not a copy.
		return if (listener.getRanking(statusBarNotification, ranking)) ranking else null
	}

	fun setDotsEnabled(dotsEnabled: Boolean) {
		// apply updates the in-memory preferences at once, so refreshDots already reads the new
		// value.
		preferences.edit().putBoolean(NOTIFICATION_DOTS_PREFERENCE_KEY, dotsEnabled).apply()
		refreshDots()
	}

	/**
	 * Example: [A summary of group g, B in g, C in g, D in group h]. At A the next key is g, so
	 * the summary A is skipped and B and C are added. D starts a new group with no successor and
	 * is added, giving 3 wrappers, none of them single. A lone notification is wrapped even if it
	 * is not displayable.
	 */
	fun getNotificationWrappers(packageUserKey: PackageUser): List<NotificationWrapper> {
		val entry = notificationMap[packageUserKey]
		if (entry != null) {
			val notifications = entry.getNotifications()

			val notificationCount = notifications.size
			if (notificationCount < 2) {
				return if (notifications.isEmpty()) emptyList() else listOf(NotificationWrapper(mainViewModel, notifications[0], 0, true))
			}

			// Capacity is the smaller of 16 and the notification count; the list still grows past
			// 16.
			val wrappers: MutableList<NotificationWrapper> = ArrayList(16.coerceAtMost(notificationCount))
			var currentGroupKey: String? = null
			var addNextNonSummary = false

			// Notifications of the same group are expected to be adjacent
			var i = 0
			while (i < notificationCount) {
				val notification = notifications[i]
				val groupKey = notification.getGroupKey()
				// A null group key never matches the next key, so such a notification always
				// counts as a group of its own and a summary in it is kept.
				if (currentGroupKey == null || currentGroupKey != groupKey) {
					// The initial notification of a new group. Check whether the next
					// notification belongs to the same group.
					val nextGroupKey = if (notificationCount > i + 1) notifications[i + 1].getGroupKey() else null
					addNextNonSummary = nextGroupKey != null && nextGroupKey == groupKey
					currentGroupKey = groupKey
				}

				// Skip group summaries of groups that have more than one notification
				if (notification.isDisplayable() && (!addNextNonSummary || !notification.isGroupSummary())) {
					// Each wrapper's index is its position among the kept wrappers, not among the
					// notifications.
					wrappers.add(NotificationWrapper(mainViewModel, notification, wrappers.size, true))
				}
				i++
			}

			if (wrappers.size > 1) {
				for (w in wrappers) w.setSingle(false)
			}

			return wrappers
		}
		return emptyList()
	}

	/**
	 * Returns a summary only when the child is the only non-summary notification in its group; the
	 * first summary found wins. Example: group g holds summary S and child X; asked for X this
	 * returns S, but with a second child Y it returns null.
	 */
	fun findGroupSummary(child: LauncherNotification): LauncherNotification? {
		val entry = notificationMap[child.getPackageUser()]
		if (entry == null || entry.getNotifications().size == 1) return null
		var summary: LauncherNotification? = null
		for (candidate in entry.getNotifications()) {
			if (child.getGroupKey() == candidate.getGroupKey()) {
				if (candidate.isGroupSummary()) {
					if (summary == null) summary = candidate
				} else if (child != candidate) return null
			}
		}
		return summary
	}

	override fun onDisconnected() {
		// Swallows OutOfMemoryError so that a listener callback does not crash; other errors
		// propagate.
		try {
			syncActiveNotifications()
		} catch (ignored: OutOfMemoryError) {
		}
	}

	/**
	 * Marks the dots visible, refreshes three info item types when the home screen exists, and
	 * then runs the same full resync as a disconnect.
	 */
	override fun onConnected() {
		val homeSection = mainViewModel.homeScreen.getHomeScreen()
		dotsVisible = true
		if (homeSection != null) {
			val infoManager = homeSection.infoManager
			infoManager.updateHsiForType(1)
			infoManager.updateHsiForType(2)
			infoManager.updateHsiForType(3)
		}
		onDisconnected()
	}

	/** Collects badge changes and hands them over together after 250 ms. */
	override fun onBadgeUpdated(key: PackageUser) {
		// The timer is posted only for the first key of a batch, when the add succeeds and the
		// list size becomes 1. Keys that arrive within the next 250 ms join that batch, and the
		// list is cleared after updateUsers receives it.
		if (pendingBadgeUpdates.add(key) && pendingBadgeUpdates.size == 1) {
			Handler().postDelayed(object : Runnable {
				override fun run() {
					mainViewModel.homeScreen.updateUsers(pendingBadgeUpdates)
					pendingBadgeUpdates.clear()
				}
			}, 250)
		}
	}

	override fun onNotificationChanged(newSBN: StatusBarNotification, added: Boolean, map: RankingMap?) {
		if (!areDotsEnabled()) {
			return  // Don't waste our effort.
		}
		tempPackageUser.updateFromNotification(newSBN)
		if (added) {
			// An added notification with no ranking in the supplied map is ignored entirely, and
			// no badge update follows.
			if (!NotificationListener.getRanking(newSBN, map, ranking)) return
			val launcherNotification = LauncherNotification(newSBN, mainViewModel, ranking)
			notificationMap.addNotification(launcherNotification)
			updateCurrentMedia(launcherNotification, true)
		} else {
			var launcherNotification: LauncherNotification? = null
			val entry = notificationMap[tempPackageUser]
			if (entry != null) {
				for (match in entry.getNotifications()) {
					if (match.hasSameKey(newSBN)) {
						launcherNotification = match
						break
					}
				}
			}
			if (launcherNotification != null) {
				notificationMap.removeNotification(launcherNotification)
				updateCurrentMedia(launcherNotification, false)
			}
		}
		// Passes the scratch package user filled above, with the second argument true for a
		// removal.
		mainViewModel.shortcutsLoader.updateBadges(tempPackageUser, !added)
	}

	override fun onRankingUpdated(rankingMap: RankingMap) {
		// Without ranking-update support this is ignored. Otherwise the refresh is applied now if
		// the shortcuts loader is active, or left pending for a later addNewNotifications call.
		if (!LauncherUtil.supportsRankingUpdates) return
		pendingRefresh = true
		
		if (mainViewModel.shortcutsLoader.isActive()) {
			addNewNotifications()
		}
	}

	/**
	 * Adding either refreshes the current media notification in place when it is equivalent, or
	 * pairs a new media notification with its package's controller. Removing the current one
	 * searches the map for a replacement the same way updateMediaSession does, and clears the pair
	 * if none is found.
	 */
	private fun updateCurrentMedia(notification: LauncherNotification, added: Boolean) {
		val current = currentNotification
		if (added) {
			if (mediaControllers.isEmpty()) return

			// An equivalent notification replaces the current media notification

			if (current != null && notification.isEquivalent(current)) {
				currentNotification = notification
				mainViewModel.homeScreen.getHomeScreen().onMediaNotificationUpdated(notification)
				return
			}

			// Only media notifications are considered

			if (!notification.isMediaNotification()) return

			// The feed's current app is never paired, matching the skip in updateMediaSession.
			val currentApp = mainViewModel.feedManager.widgetFeed.feedItem?.packageUser?.packageName

			for (controller in mediaControllers) {
				if (notification.getPackageUser().packageName == controller.packageName && currentApp != controller.packageName) {
					currentNotification = notification
					mainViewModel.homeScreen.getHomeScreen().setMediaNotificationPair(MediaNotificationPair(controller, notification))
					return
				}
			}
		} else if (current != null && current.isEquivalent(notification)) {
			val homeSection = mainViewModel.homeScreen.getHomeScreen()

			currentNotification = null

			if (mediaControllers.isNotEmpty()) {
				val currentApp = mainViewModel.feedManager.widgetFeed.feedItem?.packageUser?.packageName
				for (controller in mediaControllers) {
					if (currentApp == controller.packageName) continue
					val entry = notificationMap[PackageUser(controller.packageName, mainViewModel.profileHelper.userHandle)]
					if (entry != null) {
						val media = entry.getNotifications().firstOrNull { it.isMediaNotification() }
						if (media != null) {
							currentNotification = media
							homeSection.setMediaNotificationPair(MediaNotificationPair(controller, media))
							return
						}
					}
				}
			}

			homeSection.setMediaNotificationPair(null)
		}
	}

	override fun onMediaSessionsChanged(controllers: List<MediaController>) {
		// Skips the home screen update when there were no sessions before and there are none now.
		if (controllers.isEmpty() && mediaControllers.isEmpty()) {
			return
		}
		mediaControllers = controllers
		updateMediaSession()
	}

	override fun onFeedReplaced(type: Int, oldItemInfo: ItemInfo?, newItemInfo: ItemInfo?) {
		if (type == 5) {
			updateMediaSession()
		}
	}

	/**
	 * Only InfoHsi items holding an AppItemInfo are considered. An existing NotificationItem is
	 * unwrapped first so wrappers never nest, and a wrapper is added only when the icon is showing
	 * and the top notification has a badge. Otherwise the unwrapped item is returned.
	 */
	fun wrapWithNotification(hsi: HomeScreenItem): HomeScreenItem {
		val shortcut = (hsi as? InfoHsi)?.itemInfo as? AppItemInfo
		return if (shortcut == null) {
			hsi
		} else {
			val notification = if (shortcut.isShowingIcon) getTopNotification(shortcut.packageUser) else null
			// Unwrap an existing notification item before wrapping it again
			var item = hsi
			if (item is NotificationItem) item = item.wrappedHSI
			if (notification != null && notification.hasBadge()) {
				if (item is AppHomeScreenItem) NotificationItem(mainViewModel, item, notification) else NotificationItem(mainViewModel, item, notification)
			} else item
		}
	}

	/** Every notification the map holds (the stream screen lists them). */
	fun getAllNotifications(): List<LauncherNotification> = notificationMap.values.flatMap { it.getNotifications() }

	/**
	 * A representation of a compatible media session.
	 */
	class MediaNotificationPair(val mediaController: MediaController, val mediaNotification: LauncherNotification)

	companion object {
		const val NOTIFICATION_DOTS_PREFERENCE_KEY = "dralalio.launcher.key.NOTIFICATION_DOTS"

		/**
		 * Opens the notification listener settings and explains with a toast what to enable.
		 *
		 * @see hasNotificationAccess
		 */
		fun openNotificationAccessSettings(launcher: Context) {
			// The component's flattened name goes both into the extra and into the nested bundle,
			// so the settings screen can point at this launcher's entry. The toast is shown only
			// after the activity starts successfully.
			val componentName = NotificationListener.getComponentName(launcher)
			val subSettingsBundle = Bundle()
			subSettingsBundle.putString(":settings:fragment_args_key", componentName.flattenToString())
			val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
					.putExtra(":settings:fragment_args_key", componentName.flattenToString())
					.putExtra(":settings:show_fragment_args", subSettingsBundle)
			try {
				launcher.startActivity(intent)
				Toast.makeText(launcher, launcher.getString(R.string.notification_access_toast, launcher.getText(R.string.app_name_untranslated)), Toast.LENGTH_LONG).show()
			} catch (e: ActivityNotFoundException) {
				showActivityNotFound(launcher)
				e.logError()
			}
		}

		/**
		 * Opens the notification settings, pointing at the "notification_badging" entry.
		 */
		fun openBadgingSettings(launcher: Context) {
			val bundle = Bundle()
			// Uses the same extra-and-bundle pair as above, here naming the "notification_badging"
			// entry instead of a component.
			bundle.putString(":settings:fragment_args_key", "notification_badging")
			val intent = Intent("android.settings.NOTIFICATION_SETTINGS")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
					.putExtra(":settings:fragment_args_key", "notification_badging")
					.putExtra(":settings:show_fragment_args", bundle)
			try {
				launcher.startActivity(intent)
			} catch (e: ActivityNotFoundException) {
				showActivityNotFound(launcher)
				e.logError()
			}
		}
	}
}
