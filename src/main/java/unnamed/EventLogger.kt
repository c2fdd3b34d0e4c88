/*
 * Sends launcher usage events to Firebase Analytics and records each launch in the local database,
 * with a stored opt-in flag controlling collection and Crashlytics start-up. The flag is read at
 * construction and on each toggle: turning it on enables collection and starts Crashlytics once
 * per instance, while turning it off only disables collection. The log methods do not check the
 * flag themselves; they rely on the switch set through setAnalyticsCollectionEnabled.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.LauncherNotification
import dralalio.launcher.util.DialogUtil
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import io.fabric.sdk.android.Fabric
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EventLogger(val config: LauncherComponent.LaunchConfig, private val coroutineScope: CoroutineScope) {
    private val analytics = FirebaseAnalytics.getInstance(config.context)
    /**
     * Set before the coroutine is launched, so repeated calls on this instance start Fabric setup
     * only once.
     */
    private var crashlyticsInitialized = false
    /**
     * Holds the earliest time the next "open_action" may be logged, not the time of the last one.
     */
    private var lastOpenActionTime = 0L

    init {
        if (config.sharedPreferences.getBoolean(KEY_ANALYTICS, false)) {
            initCrashlytics()
        }
    }

    private fun initCrashlytics() {
        if (!crashlyticsInitialized) {
            crashlyticsInitialized = true
            coroutineScope.launch {
                // Fabric initialisation runs on the Default dispatcher, off the caller's thread.
                withContext(Dispatchers.Default) {
                    Fabric.with(config.context, Crashlytics())
                }
            }
        }
    }

    private fun setCollectionEnabled(enabled: Boolean) {
        // Disabling only stops Firebase collection; a Crashlytics instance that has already
        // started is not stopped here.
        analytics.setAnalyticsCollectionEnabled(enabled)
        if (enabled) {
            initCrashlytics()
        }
    }

    fun setAnalyticsEnabled(enabled: Boolean) {
        // The preference is written before collection changes, so later reads in
        // onAnalyticsToggled and in the init block of a new instance see the new value.
        config.sharedPreferences.edit().putBoolean(KEY_ANALYTICS, enabled).apply()
        setCollectionEnabled(enabled)
    }

    fun onAnalyticsToggled(enabled: Boolean) {
        val hasEnabled = config.sharedPreferences.getBoolean(KEY_ANALYTICS, false)
        // "analytics_disabled" is sent while collection is still on, and "analytics_enabled" only
        // after it is switched on, so both transitions are recorded. Confirming an enabled state
        // logs "analytics_keep_enabled"; confirming a disabled state logs nothing.
        if (hasEnabled != enabled) {
            if (!enabled) {
                logEvent("analytics_disabled")
            }
            setAnalyticsEnabled(enabled)
            if (enabled) {
                logEvent("analytics_enabled")
            }
        } else if (enabled) {
            logEvent("analytics_keep_enabled")
        }
    }

    fun logNotifDialogResult(enabled: Boolean) {
        analytics.logEvent(if (enabled) "notif_dialog_positive" else "notif_dialog_negative", Bundle())
    }

    fun logNotifDialogNeutral() {
        analytics.logEvent("notif_dialog_neutral", Bundle())
    }

    fun logNotificationEvent(eventCode: Int) {
        // Codes for which DetailLabelProvider returns no label are dropped without logging.
        val label = DetailLabelProvider.getDetailLabel(eventCode)
        if (label != null) {
            analytics.logEvent(label, Bundle())
        }
    }

    fun logQuickReplySent(quickReplyText: String) {
        if (!TextUtils.isEmpty(quickReplyText)) {
            analytics.logEvent("quick_reply_sent", Bundle())
        }
    }

    fun logFavoriteAdded(value: Int) {
        analytics.logEvent("added_to_favorites", Bundle().apply { putInt("value", value) })
    }

    fun logWidgetAdded(widgetBase: WidgetTile?) {
        if (widgetBase != null) {
            analytics.logEvent("widget_add", Bundle().apply { putString("widget_component", widgetBase.widgetInfo.componentName.flattenToShortString()) })
        }
    }

    fun logSearch(searchTerm: String) {
        if (!TextUtils.isEmpty(searchTerm)) {
            analytics.logEvent("search", Bundle().apply { putString("search_term", searchTerm) })
        }
    }

    fun logActivityStart(activity: Activity) {
        val analyticsEnabled = config.sharedPreferences.getBoolean(KEY_ANALYTICS, false)
        // Only the stored flag is read here; nothing is sent to analytics directly.
        DialogUtil.showAnalyticsDialog(this@EventLogger, activity, analyticsEnabled)
    }

    // Logs "open_action" at most once per interval
    fun logOpenAction() {
        val currentTime = System.currentTimeMillis()
        // With the three-minute interval, a call at t=1,000 ms logs and moves the gate to 181,000
        // ms; every call up to and including that time is skipped, and the first later call logs
        // again.
        if (currentTime > lastOpenActionTime) {
            lastOpenActionTime = currentTime + openActionIntervalMs
            analytics.logEvent("open_action", Bundle())
        }
    }

    fun logLaunch(component: LauncherComponent, itemInfo: ItemInfo, screen: BaseHSI?, notification: LauncherNotification? = null) {
        val currentTime = System.currentTimeMillis()
        val hasDock = component.shortcutsLoader.isEnabled

        // Analytics events are sent only when itemInfo.shouldRefresh(currentTime) is true, but the
        // database row below is inserted on every call.
        if (itemInfo.shouldRefresh(currentTime)) {
            if (hasDock) {
                val bundle = Bundle()
                bundle.putInt("info_type", itemInfo.info.type)
                analytics.logEvent("open_action_item", bundle)
            }

            analytics.logEvent("open_item", Bundle().apply { putString("location", ScreenTitleResolver.getScreenTag(component, screen)) })
        }

        component.launch {
            withContext(Dispatchers.Default) {
                try {
                    // Any exception from the insert is logged and swallowed, so a failed write
                    // never reaches the caller.
                    component.database.launchEventDao().insert(LaunchEvent(currentTime, itemInfo.info, 1))
                } catch (e: Exception) {
                    DebugLog.logException(e)
                }
            }
        }
    }

    fun logEvent(event: String) {
        analytics.logEvent(event, Bundle())
    }

    companion object {
        private const val KEY_ANALYTICS = "dralalio.launcher.key.ANALYTICS"
        /**
         * 1000 * 60 * 3 = 180,000 ms; it sits in the companion, so every instance shares the same
         * value.
         */
        private var openActionIntervalMs = 1000 * 60 * 3L
    }
}
