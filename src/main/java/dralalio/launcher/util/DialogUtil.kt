/*
 * Builds and shows the launcher's dialogs on ThemeDialog: each function sets a title, message and
 * buttons, then calls show(). Button callbacks act on the LauncherComponent by logging through
 * eventLogger, toggling notification dots, refreshing home-screen info items or switching the home
 * screen to edit mode. The notification dialogs chain: cancelling the badging, missing-access or
 * broken-notifications dialog leads to the access-cancellation dialog, and the broken dialog's
 * first item opens the missing-access dialog. The debug dumps launch a coroutine on the
 * LauncherComponent, gather their text inside withContext on a background dispatcher, then build
 * the dialog back in the launching coroutine.
 */
package dralalio.launcher.util

import android.app.Activity
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.NotificationDotsManager
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.ErrorLogger
import unnamed.EventLogger
import unnamed.HomeSection
import unnamed.ListDialogs
import unnamed.ThemeDialog

/**
 * Holds no state of its own; everything a dialog needs comes in through the arguments.
 */
object DialogUtil {

    /**
     * Reached only from the cancel buttons of the badging, missing-access and broken-notifications
     * dialogs.
     */
    private fun showAccessCancellationDialog(
        notificationManager: NotificationDotsManager,
        mainViewModel: LauncherComponent,
        activity: Activity
    ) {
        // Nothing is shown while dots are already off, so the user is asked to turn them off only
        // when they are on.
        if (notificationManager.areDotsEnabled()) {
            ThemeDialog(activity).apply {
                setTitle(R.string.notification_access_cancellation_title)
                setMessage(R.string.notification_access_cancellation_text)
                setNegativeButton(R.string.notification_access_cancellation_negative) {
                    // Choosing this button only logs; the dots setting is left enabled.
                    mainViewModel.eventLogger.logNotifDialogNeutral()
                }
                setPositiveButton(R.string.notification_access_cancellation_positive) {
                    // The setting is stored before the three info-item refreshes below, so they
                    // run after the change.
                    notificationManager.setDotsEnabled(false)
                    with(mainViewModel.homeScreen.getHomeScreen().infoManager) {
                        updateHsiForType(1)
                        updateHsiForType(2)
                        updateHsiForType(3)
                    }

                    mainViewModel.eventLogger.logNotifDialogResult(false)
                }
            }.show()
        }
    }

    /**
     * The positive button has no callback and triggers no action of its own.
     */
    fun showNoFavoritesDialog(mainViewModel: LauncherComponent, activity: Activity) {
        ThemeDialog(activity).apply {
            setTitle(R.string.dialog_no_favorites_title)
            setMessage(R.string.add_to_favorites_explanation)
            setPositiveButton(R.string.dialog_no_favorites_positive)
            setNegativeButton(R.string.dialog_no_favorites_negative) {
                // Editing starts only when the current page is the home (favorites) page. On any
                // other page the button does nothing further.
                val favWidget = mainViewModel.homeScreen.getCurrentScreen()
                if (favWidget is HomeSection) mainViewModel.homeScreen.switchToEditScreen()
            }
        }.show()
    }

    fun showNotificationsBrokenDialog(
        notificationManager: NotificationDotsManager,
        mainViewModel: LauncherComponent,
        activity: Activity
    ) {
        ThemeDialog(activity).apply {
            setTitle(R.string.dialog_notifications_broken_title)
            setMessage(R.string.dialog_notifications_broken_text)
            // Both item labels are resolved from resources up front; the list is passed with
            // waitForPositiveButton = false.
            ListDialogs.setItems(
                this,
                items = listOf(
                    activity.getString(R.string.dialog_notifications_broken_button_toggle_access),
                    activity.getString(R.string.pref_restart_launcher)
                ),
                waitForPositiveButton = false
            ) { dialog, position, _ ->
                if (position == 0) {
                    // Position 0 opens the missing-access dialog first and then dismisses this
                    // one; any other position, here only index 1, restarts the launcher without
                    // dismissing.
                    showMissingNotificationAccessDialog(notificationManager, mainViewModel, activity)
                    dialog.dismiss()
                } else {
                    RestartUtil.restartLauncher(activity)
                }
            }

            // Cancelling here leads to the same cancellation prompt as the other notification
            // dialogs.
            setNegativeButton(android.R.string.cancel) {
                showAccessCancellationDialog(notificationManager, mainViewModel, activity)
            }
        }.show()
    }

    fun showTooManyFavoritesDialog(mainViewModel: LauncherComponent, activity: Activity) {
        ThemeDialog(activity).apply {
            setTitle(R.string.dialog_too_many_favorites_title)
            // The same value 8 both selects the plural form and fills the placeholder in the text.
            setMessage(
                text = activity.resources.getQuantityString(
                    R.plurals.add_favorites_recommendation_count,
                    8,
                    8
                )
            )
            setPositiveButton(R.string.dialog_too_many_favorites_positive)
            setNegativeButton(R.string.dialog_too_many_favorites_negative) {
                // Editing starts only when the current page is the home (favorites) page. On any
                // other page the button does nothing further.
                val favWidget = mainViewModel.homeScreen.getCurrentScreen()
                if (favWidget is HomeSection) mainViewModel.homeScreen.switchToEditScreen()
            }
        }.show()
    }

    /**
     * Reads all app infos, treats a primaryOrder of 0 as unused, and splits the used apps by the
     * lowest primaryOrder in the recent feed. Example: feed values 12, 7 and 30 give a minimum of
     * 7 and a threshold of 6, so an app with 7 counts as often and one with 5 as occasionally.
     */
    fun showUsageDump(mainViewModel: LauncherComponent, activity: Activity) {
        mainViewModel.launch {
            val result = withContext(Dispatchers.Default) {
                val usageValues = mainViewModel.saveSystem.getAppItemInfos()

                // Zero-usage apps are dropped here and counted as rarely below; the rest are
                // listed highest usage first.
                val usedApps = usageValues.filter { it.primaryOrder != 0 }
                    .sortedWith(compareByDescending { it.primaryOrder })

                // The most-used feed holds the often used apps, so its lowest usage marks the line.
                val usageThreshold =
                    (mainViewModel.feedManager.recentFeed.items.minOfOrNull { it.primaryOrder } ?: Int.MAX_VALUE) - 1

                val numOften = usedApps.count { it.primaryOrder > usageThreshold }
                val numOccasionally = usedApps.size - numOften
                // Rarely is the zero-usage remainder of all app infos, not of the used list.
                val numRarely = usageValues.size - usedApps.size

                // trimIndent drops the blank first and last lines and the common indent, leaving
                // the header ending in one newline so the first app starts on its own line.
                val header = """
                Number of ... used apps: 
                often: $numOften 
                occasionally: $numOccasionally
                rarely: $numRarely

                At least occasionally used (usage > $usageThreshold means often used):

            """.trimIndent()

                // Each used app becomes "label (primaryOrder)", one per line, after the header.
                usedApps.joinToString(
                    prefix = header,
                    separator = "\n",
                    transform = {
                        "${it.label} (${it.primaryOrder})"
                    }
                )
            }

            // Built after withContext returns, back in the launched coroutine.
            val title = activity.getString(R.string.dialog_debug_dump_usage)

            ThemeDialog(activity).apply {
                setTitle(text = title)
                setMessage(text = result)
                setPositiveButton(R.string.dialog_debug_button_share) {
                    // The same dump text and title go to the share call as clipboard text, title
                    // and email subject.
                    ClipboardHelper.share(activity, clipBoardText = result, clipBoardTitle = title, emailSubject = title)
                }
                setNegativeButton(android.R.string.cancel)
            }.show()
        }
    }

    /**
     * Only forwards to showUsageDump with the same arguments.
     */
    fun showUsageDumpDialog(mainViewModel: LauncherComponent, activity: Activity) = showUsageDump(mainViewModel, activity)

    /**
     * toggleValue only chooses the button labels; the positive button always reports true and the
     * negative always false, whatever toggleValue is.
     */
    fun showAnalyticsDialog(
        eventLogger: EventLogger,
        activity: Activity,
        toggleValue: Boolean
    ) {
        ThemeDialog(activity).apply {
            setTitle(R.string.pref_analytics)
            // The beta info and the main text are both formatted into one concatenation string.
            setMessage(
                text = activity.getString(R.string.dialog_analytics_concatenation,
                activity.getString(R.string.dialog_analytics_beta_info),
                activity.getString(R.string.dialog_analytics_text))
            )
            setPositiveButton(
                if (toggleValue)
                    R.string.dialog_analytics_enabled_positive
                else
                    R.string.dialog_analytics_disabled_positive
            ) { eventLogger.onAnalyticsToggled(true) }
            setNegativeButton(
                if (toggleValue)
                    R.string.dialog_analytics_enabled_negative
                else
                    R.string.dialog_analytics_disabled_negative
            ) { eventLogger.onAnalyticsToggled(false) }
        }.show()
    }

    fun showNotificationDotsDialog(
        notificationManager: NotificationDotsManager,
        mainViewModel: LauncherComponent,
        activity: Activity
    ) {
        ThemeDialog(activity).apply {
            setTitle(R.string.notification_dots_enable_title_short)
            setMessage(R.string.notification_dots_enable_text)
            // Opens the badging settings and then logs the positive choice.
            setPositiveButton(R.string.title_change_settings) {
                NotificationDotsManager.openBadgingSettings(activity)
                mainViewModel.eventLogger.logEvent("notif_badging_dialog_positive")
            }
            setNegativeButton(android.R.string.cancel) {
                showAccessCancellationDialog(notificationManager, mainViewModel, activity)
            }
        }.show()
    }

    fun showNotificationLogDialog(mainViewModel: LauncherComponent, activity: Activity) {
        // buildDebugLog may return null; in that case no dialog is built and ErrorLogger.show is
        // called with the component's context instead.
        val result = mainViewModel.notificationHandler.buildDebugLog()?.toString()
        if (result != null) {
            ThemeDialog(activity).apply {
                setTitle(R.string.dialog_notif_log_title)
                setMessage(text = result)
                setPositiveButton(R.string.dialog_notif_log_button_positive) {
                    // Shares exactly the text shown in the message.
                    ClipboardHelper.shareText(activity, result)
                }
                setNegativeButton(android.R.string.cancel)
            }.show()
        } else {
            ErrorLogger.show(mainViewModel.context)
        }
    }

    fun showLongPressTutorialDialog(activity: Activity) {
        ThemeDialog(activity).apply {
            setTitle(R.string.tutorial_dialog_long_press_title)
            setMessage(R.string.tutorial_dialog_long_press_text)
            setPositiveButton(R.string.tutorial_dialog_long_press_positive)
        }.show()
    }

    fun showFeedbackDialog(mainViewModel: LauncherComponent, activity: Activity) {
        ThemeDialog(activity).apply {
            setTitle(R.string.pref_mail)
            setMessage(R.string.dialog_mail_text)
            setPositiveButton(R.string.dialog_mail_positive) {
                // Uses the dialog's own context for the mail, then logs the event.
                ClipboardHelper.sendFeedbackMail(context)
                mainViewModel.eventLogger.logEvent("pref_feedback")
            }
            setNegativeButton(android.R.string.cancel)
        }.show()
    }

    /**
     * Collects every order id on the IO dispatcher, one per line; with no ids the message is an
     * empty string.
     */
    fun showOrderIdDialog(mainViewModel: LauncherComponent, activity: Activity) {
        mainViewModel.launch {
            val title = activity.getString(R.string.dialog_debug_order_id)

            val result = withContext(Dispatchers.IO) {
                mainViewModel.database.orderDao().getOrderIds().joinToString("\n")
            }

            ThemeDialog(activity).apply {
                setTitle(text = title)
                setMessage(text = result)
                setPositiveButton(R.string.dialog_debug_button_share) {
                    ClipboardHelper.share(context, title, result)
                }
                setNegativeButton(android.R.string.cancel)
            }.show()
        }
    }

    /**
     * Asks for notification listener access; the message nests the app-name-based explanation and
     * the note inside the outer access text.
     */
    fun showMissingNotificationAccessDialog(
        notificationManager: NotificationDotsManager,
        mainViewModel: LauncherComponent,
        activity: Activity
    ) {
        ThemeDialog(activity).apply {
            setTitle(R.string.title_missing_notification_access)
            setIcon(R.mipmap.ic_launcher)
            setMessage(
                text = activity.getString(R.string.notification_access_text,
                activity.getString(R.string.notification_access_explanation,
                    activity.getText(R.string.app_name_untranslated)),
                activity.getString(R.string.notification_access_note))
            )


            setPositiveButton(R.string.title_change_settings) {
                // Dots are stored as enabled before the access settings open, whatever the user
                // then does there, and the result is logged as true.
                notificationManager.setDotsEnabled(true)
                NotificationDotsManager.openNotificationAccessSettings(activity)
                mainViewModel.eventLogger.logNotifDialogResult(true)
            }
            setNegativeButton(android.R.string.cancel) {
                // Cancelling offers to turn dots off through the shared cancellation dialog, which
                // shows only if dots are enabled.
                showAccessCancellationDialog(notificationManager, mainViewModel, activity)
            }
        }.show()
    }

    /**
     * Both buttons store the same value under the changelog key and refresh the same info item;
     * only the positive one also opens the settings.
     */
    fun showChangelogWidgetsDialog(mainViewModel: LauncherComponent, homeActivity: HomeActivity) {
        ThemeDialog(homeActivity).apply {
            setTitle(R.string.changelog_widgets_title)
            // The message ends with a settings path joined by " > " from three resource titles,
            // placed after a blank line.
            setMessage(
                text = homeActivity.getString(R.string.changelog_widgets_text) +
                        "\n\n" +
                        homeActivity.getString(R.string.pref_title) +
                        " > " +
                        homeActivity.getString(R.string.pref_category_features) +
                        " > " +
                        homeActivity.getString(R.string.pref_favorites_widget)
            )
            setPositiveButton(R.string.changelog_button_open_settings) {
                // Settings open before the key is written and the info item refreshed.
                homeActivity.openSettings()
                // Remember that the changelog for this version code has been shown
                mainViewModel.sharedPreferences.edit()
                    .putInt(
                        "dralalio.launcher.key.CHANGELOG_VERSION_CODE",
                        138
                    )
                    .apply()
                mainViewModel.homeScreen.getHomeScreen().infoManager
                    .updateHsiForType(9)
            }
            // Mirrors the positive button's bookkeeping without opening settings.
            setNegativeButton(android.R.string.cancel) {
                mainViewModel.sharedPreferences.edit()
                    .putInt(
                        "dralalio.launcher.key.CHANGELOG_VERSION_CODE",
                        138
                    )
                    .apply()
                mainViewModel.homeScreen.getHomeScreen().infoManager
                    .updateHsiForType(9)
            }
            // The dialog is made non-cancelable, leaving the two buttons as the ways to answer it.
            setCancelable(false)
        }.show()
    }
}
