/*
 * A home-screen item that shows the time, the date and an at-a-glance line with weather and
 * battery, and handles taps on them. bind fills a ClockViewHolder from clockModel and
 * atAGlanceManager, then passes the measured text offset to dimensionUnits. onClick first runs the
 * base handler, then acts on the tapped view's id. The date opens the calendar, the clock opens
 * the alarms screen, and the weather button queues a forecast dialog. A failed launch shows an
 * error toast. A long press is forwarded to the home screen only on screen id 0.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.applyDefaultFlags
import dralalio.launcher.util.logError
import dralalio.launcher.weather.WeatherDialogModel

class ClockItem(mainViewModel: LauncherComponent, private val wide: Boolean, position: Int) :
    ClockBaseItem(mainViewModel, 2, 0x40280, position), HomeHSI {
    private val clockModel = mainViewModel.clockModel

    override fun onClick(viewHolder: HomeScreenAdapter.BaseViewHolder, v: View) {
        super.onClick(viewHolder, v)
        // When the current screen's type is 6, no tap action follows the base handling.
        if (mainViewModel.homeScreen.getCurrentScreen().type == 6) {
            return
        }
        when (v.id) {
            R.id.date -> {
                val builder = CalendarContract.CONTENT_URI.buildUpon()
                // This builds the calendar "time" URI with no time value appended.
                builder.appendPath("time")
                val intent = Intent(Intent.ACTION_VIEW, builder.build())
                try {
                    intent.applyDefaultFlags()
                    ActivityStarter.startActivity(context, intent, FeatureFlags.makeLaunchOptions(v))
                } catch (e: ActivityNotFoundException) {
                    ErrorToaster.showError(context)
                } catch (e: Exception) {
                    ErrorToaster.showError(context)
                    e.logError()
                }
            }
            R.id.clock -> {
                val alarmIntent = Intent(AlarmClock.ACTION_SHOW_ALARMS)
                try {
                    alarmIntent.applyDefaultFlags()
                    ActivityStarter.startActivity(context, alarmIntent, FeatureFlags.makeLaunchOptions(v))
                } catch (e: ActivityNotFoundException) {
                    ErrorToaster.showError(context)
                } catch (e: Exception) {
                    ErrorToaster.showError(context)
                    e.logError()
                }
            }
            R.id.weather_button -> {
                // Weather taps do nothing unless the preference is on; it defaults to off.
                if (mainViewModel.sharedPreferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)) {
                    // A weather result without a location counts as missing, so the dialog never
                    // opens without one.
                    val loc = mainViewModel.atAGlanceManager.weather?.takeIf { it.hasLocation() }
                    if (loc == null) {
                        ErrorToaster.showNoLocation(context)
                        return
                    }
                    // The dialog is queued on overlayQueue rather than shown here, and the event
                    // is logged after queuing.
                    mainViewModel.overlayQueue.add(WeatherDialogModel(mainViewModel, loc, v))
                    mainViewModel.eventLogger.logEvent("opened_weather_forecast")
                }
            }
        }
    }

    override fun onLongClick(viewHolder: HomeScreenAdapter.BaseViewHolder, v: View): Boolean {
        // Only screen id 0 consumes the long press; returning false elsewhere leaves the event
        // unhandled.
        return if (mainViewModel.homeScreen.currentScreenId == 0) {
            mainViewModel.homeScreen.onLongPress()
            true
        } else {
            false
        }
    }

    override fun bind(viewHolder: HomeScreenAdapter.BaseViewHolder) {
        super.bind(viewHolder)
        // This is a smart cast, so passing any other holder type throws ClassCastException.
        viewHolder as ClockViewHolder
        viewHolder.timeView().text = clockModel.getTimeText()
        viewHolder.dateView().text = clockModel.getDateText()
        viewHolder.layoutText()

        // The at-a-glance line: weather and battery, each only while enabled.
        val info = mainViewModel.atAGlanceManager.info
        val weatherButton = viewHolder.itemView.findViewById<TextView>(R.id.weather_button)
        // Absent parts are dropped: with only battery the text is just the percentage, and with
        // both they are separated by two spaces.
        weatherButton.text = listOfNotNull(info.weather?.displayTemperature, info.battery?.percentage).joinToString("  ")
        val hasWeather = mainViewModel.atAGlanceManager.weather != null
        // The icon follows the manager's weather, not info.weather; it prefers the loaded icon and
        // falls back to the generic drawable when there is none.
        val weatherIcon = if (hasWeather) info.weather?.loadIcon(context) ?: context.getDrawable(R.drawable.ic_weather_24dp) else null
        weatherButton.setCompoundDrawablesRelativeWithIntrinsicBounds(weatherIcon, null, null, null)
        // The button is hidden only when there is neither weather nor battery.
        weatherButton.visibility = if (hasWeather || info.battery != null) View.VISIBLE else View.GONE

        // distance from the top of the first visible text line to the bottom of the item
        mainViewModel.dimensionUnits.setClockTextOffset(
                if (viewHolder.timeView().visibility == View.VISIBLE) {
                    // For example, an item height of 300 and a time top of 40 give 260.
                    viewHolder.itemView.height - viewHolder.timeView().top
                } else if (viewHolder.dateView().visibility == View.VISIBLE) {
                    viewHolder.itemView.height - viewHolder.dateView().top
                } else {
                    // With neither text line visible, the offset is 0.
                    0
                }
        )
    }

    /**
     * A wide clock spans 3 columns; otherwise it spans 1.
     */
    override val spanCount: Int
        get() = if (wide) 3 else 1

    /**
     * Every ClockItem equals every other, whatever its wide flag or position.
     */
    override fun equals(other: Any?): Boolean {
        return other is ClockItem
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    override fun toString(): String {
        return "Clock"
    }
}
