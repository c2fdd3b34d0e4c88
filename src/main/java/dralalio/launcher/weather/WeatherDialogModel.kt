/*
 * Takes a one-time snapshot of the data the weather dialog shows: the screen rectangle of the view
 * it was opened from, and hourly and daily points chosen from the provider's current data at
 * construction. WeatherDialog reads these read-only lists and rectangle when it binds tiles and
 * builds its reveal. When the provider has no data, both lists stay empty and the dialog shows its
 * error view.
 */
package dralalio.launcher.weather

import android.graphics.Rect
import android.view.View

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.prependElement

import java.util.Calendar

import unnamed.HomeItem

class WeatherDialogModel(
    mainViewModel: LauncherComponent,
    val weatherProvider: WeatherProvider,
    originView: View,
) : HomeItem(mainViewModel) {
    private var lastUpdateTime: Long = 0
    var hourlyPoints = emptyList<HourlyWeatherDataPoint>()
        private set
    var dailyPoints = emptyList<DailyWeatherDataPoint>()
        private set

    /**
     * Read once at construction; a view at screen (100, 200) sized 80 by 60 gives Rect(100, 200,
     * 180, 260).
     */
    val originRect: Rect = IntArray(2).let {
        originView.getLocationOnScreen(it)
        Rect(it[0], it[1], it[0] + originView.width, it[1] + originView.height)
    }

    init {
        refresh()
    }

    /**
     * The strict greater-than keeps the current point out of the 12 later points, so it appears
     * once, in the slot the dialog titles "now".
     */
    private fun selectHourlyPoints(data: WeatherData, time: Long): List<HourlyWeatherDataPoint> {
        val currentPoint = data.findHourlyPoint(time) ?: return emptyList()
        val selected = data.hourlyForecast.points
            .filter { it.time > currentPoint.time }
            .take(12)

        return prependElement(selected, currentPoint)
    }

    /**
     * lastUpdateTime is set only when data exists and is the reference time for both selections.
     */
    private fun refresh() {
        val data = weatherProvider.weatherData
        if (data == null) {
            hourlyPoints = emptyList()
            dailyPoints = emptyList()
            return
        }

        lastUpdateTime = System.currentTimeMillis()

        hourlyPoints = selectHourlyPoints(data, lastUpdateTime)
        dailyPoints = selectDailyPoints(data, lastUpdateTime)
    }

    /**
     * Up to three points from local midnight today are kept only if the first lies before the next
     * midnight. Called at 15:30, the window runs from 00:00 today to 00:00 tomorrow; when the
     * first point falls at 00:00 tomorrow or later, the list is empty, so the first tile's "today"
     * title cannot land on a later day.
     */
    private fun selectDailyPoints(data: WeatherData, time: Long): List<DailyWeatherDataPoint> {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time

        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.set(Calendar.HOUR_OF_DAY, 0)

        val fromTime = calendar.timeInMillis
        calendar.add(Calendar.HOUR_OF_DAY, 24)

        val untilTime = calendar.timeInMillis
        val selected = data.dailyForecast.points
            .filter { it.time >= fromTime }
            .take(3)

        val firstElement = selected.firstOrNull()
        if (firstElement != null && firstElement.time < untilTime) return selected
        return emptyList()
    }

    override fun canRemove(): Boolean {
        return false
    }

    override fun createItem(homeActivity: HomeActivity): WeatherDialog {
        return WeatherDialog(getViewModel(), homeActivity, this)
    }

    companion object
}
