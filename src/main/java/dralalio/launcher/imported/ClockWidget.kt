/*
 * Keeps a launcher clock's time and date text current and tells registered watchers when it
 * changes. Time-tick, time-set and time-zone broadcasts, and changes to the system 12/24-hour
 * setting, all lead to refreshTime. refreshTime rebuilds the cached time text from the shared
 * calendar and the patterns that updateFormats computes. Refreshes only take effect while the
 * clock is visible. onShow and onHide switch the tick receiver and visibility together, and model
 * destruction unregisters both the receiver and the settings observer.
 */
package dralalio.launcher.imported

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.TextAppearanceSpan
import dralalio.launcher.R
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.core.ModelDestroyedListener
import dralalio.launcher.util.FeatureFlags
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import unnamed.HomeLifecycle.VisibilityListener

class ClockWidget(private val launcher: LauncherModel) : ModelDestroyedListener, VisibilityListener {
    interface TimeWatcher {
        fun onTimeChanged()
    }

    /**
     * Reacts to changes in the system 12/24-hour setting. It recomputes the patterns before
     * refreshing, so the rebuilt text already uses the new mode.
     */
    private inner class TimeFormatObserver(handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            this@ClockWidget.updateFormats()
            refreshTime()
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            this@ClockWidget.updateFormats()
            refreshTime()
        }
    }

    /**
     * Replaced rather than adjusted whenever the zone changes, so it must be set before any text
     * is built. init does this first through setCalendarZone.
     */
    private lateinit var time: Calendar
    /**
     * Tracks whether the tick receiver is currently registered. It keeps start and stop from
     * registering or unregistering the receiver twice.
     */
    private var registered = false
    private val context: Context
    private var visible = false
    private val timeWatchers = ArrayList<TimeWatcher>()
    private val handler = Handler()
    private val timeFormatObserver: ContentObserver = TimeFormatObserver(handler)
    private var dateFormat: CharSequence = ""
    private var timeFormat = ""
    /**
     * When non-null, buildTimeText shows this hour at minute 0 instead of the live time.
     */
    private var displayHour: Int? = null
    /**
     * Cached result of buildTimeText. It is returned by getTimeText and rebuilt only in init and
     * refreshTime.
     */
    private var timeText: CharSequence = ""
    private var is24Hour = false
    private var showAmPm = false
    /**
     * Runs on the clock's handler because it is registered with it. Every action it receives
     * triggers a refresh.
     */
    private val timeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("android.intent.action.TIMEZONE_CHANGED" == intent.action) {
                val zone = intent.getStringExtra("time-zone")
                // A missing zone extra gives null, which falls back to the default-zone calendar.
                setCalendarZone(zone)
            }
            refreshTime()
        }
    }

    /**
     * The order matters. The calendar and patterns must exist before buildTimeText runs.
     * startListening sets registered to true, which registerTimeFormatObserver checks before it
     * registers anything.
     */
    init {
        this.context = launcher.context
        setCalendarZone(null)
        updateFormats()
        startListening()
        timeText = buildTimeText()
        launcher.addModelDestroyedListener(this)
        launcher.tasks.addLifecycleListener(this)
        registerTimeFormatObserver()
    }

    private fun buildTimeText(): CharSequence {
        // With an hour override, a fresh calendar is pinned to that hour at minute 0 instead of the
        // live time.
        val clock: Calendar = if (displayHour != null) Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, displayHour!!)
            set(Calendar.MINUTE, 0)
        } else time
        // timeFormat has had any AM/PM marker removed by updateFormats, so the marker is added
        // separately below.
        val textTime = DateFormat.format(timeFormat, clock)
        var timeText = textTime
        if (showAmPm) {
            // The marker is appended after a space with its own text appearance span. For example,
            // "09:41" becomes "09:41 AM", with the "AM" part styled.
            val amPmText = SpannableStringBuilder().append(textTime).apply {
                try {
                    append(" ${DateFormat.format("a", clock)}", TextAppearanceSpan(context, R.style.clockTextAmPm), 0)
                } catch (e: UnsupportedOperationException) {
                    // Leave the time without the AM/PM suffix
                }
            }
            timeText = amPmText
        }
        return timeText
    }

    private fun registerTimeFormatObserver() {
        // Registers only when the receiver is registered. In init this holds because
        // startListening ran just before.
        if (this.registered) {
            this.context.contentResolver.registerContentObserver(Settings.System.getUriFor("time_12_24"), true, this.timeFormatObserver)
        }
    }

    private fun registerTickReceiver() {
        val filter = IntentFilter()
        filter.addAction("android.intent.action.TIME_TICK")
        filter.addAction("android.intent.action.TIME_SET")
        filter.addAction("android.intent.action.TIMEZONE_CHANGED")
        this.context.registerReceiver(this.timeReceiver, filter, null, this.handler)
    }

    private fun unregisterTimeFormatObserver() {
        this.context.contentResolver.unregisterContentObserver(this.timeFormatObserver)
    }

    private fun unregisterTickReceiver() {
        this.context.unregisterReceiver(this.timeReceiver)
    }

    /**
     * Does nothing while hidden. setVisible(true) calls it again, so the text catches up when the
     * clock is shown.
     */
    private fun refreshTime() {
        if (visible) {
            // Moves the shared calendar to the current instant, keeping whatever zone it was
            // created with.
            time.timeInMillis = System.currentTimeMillis()
            timeText = buildTimeText()
            for (watcher in this.timeWatchers) {
                watcher.onTimeChanged()
            }
        }
    }

    override fun onModelDestroyed() {
        stopListening()
        unregisterTimeFormatObserver()
    }

    fun getDateText(): CharSequence {
        return DateFormat.format(this.dateFormat, this.time)
    }

    fun getTimeText(): CharSequence {
        return timeText
    }

    fun is24HourMode(): Boolean {
        return is24Hour
    }

    /**
     * Both patterns come from the default locale at the moment this runs. The cached text stays
     * unchanged until refreshTime rebuilds it.
     */
    fun updateFormats() {
        val preferences = launcher.sharedPreferences
        val locale = Locale.getDefault()

        preferences.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
        preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)

        is24Hour = DateFormat.is24HourFormat(context)
        // AM/PM is never shown in 24-hour mode, whatever the preference says.
        showAmPm = !is24Hour && preferences.getBoolean("dralalio.launcher.key.SHOW_AM_PM", true)

        val timePattern = DateFormat.getBestDateTimePattern(locale, if (is24Hour) "H:mm" else "hh:mm")
        // Removes every "a" and every space from the best pattern. For example, "h:mm a" becomes
        // "h:mm".
        timeFormat = timePattern.replace("a", "").replace(" ","")

        dateFormat = DateFormat.getBestDateTimePattern(locale, "EEE, MMMd")
    }

    fun startListening() {
        if (!this.registered) {
            this.registered = true
            registerTickReceiver()
            // Rebuilds the calendar in the default zone, because zone changes broadcast while
            // unregistered were missed.
            setCalendarZone(null)
        }
    }

    // Toggles a fixed hour that depends on the platform version
    fun toggleHourOverride() {
        // A second call clears the override, so repeated calls alternate between live time and a
        // fixed hour.
        this.displayHour = if (this.displayHour != null) null else if (FeatureFlags.ATLEAST_Q) 10 else if (FeatureFlags.ATLEAST_P) 9 else if (FeatureFlags.ATLEAST_OREO || FeatureFlags.ATLEAST_OREO_MR1) 8 else if (FeatureFlags.ATLEAST_NOUGAT || FeatureFlags.ATLEAST_NOUGAT_MR1) 7 else if (FeatureFlags.ATLEAST_MARSHMALLOW) 6 else 5
        refreshTime()
    }

    /**
     * Only the tick receiver is unregistered here. The settings observer stays registered until
     * onModelDestroyed.
     */
    fun stopListening() {
        if (this.registered) {
            unregisterTickReceiver()
            this.registered = false
        }
    }

    override fun onShow(timestamp: Long) {
        startListening()
        setVisible(true)
    }

    override fun onHide() {
        stopListening()
        setVisible(false)
    }

    fun addTimeWatcher(watcher: TimeWatcher) {
        if (!this.timeWatchers.contains(watcher)) {
            this.timeWatchers.add(watcher)
        }
    }

    /**
     * Builds a new calendar at the current instant. The text is not rebuilt until the next
     * refresh.
     */
    private fun setCalendarZone(zone: String?) {
        this.time = if (zone != null) Calendar.getInstance(TimeZone.getTimeZone(zone)) else Calendar.getInstance()
    }

    /**
     * Only a change in visibility has any effect. Becoming visible refreshes immediately, while
     * hiding leaves the cached text as it is.
     */
    fun setVisible(state: Boolean) {
        if (visible != state) {
            visible = state
            if (visible) {
                refreshTime()
            }
        }
    }
}
