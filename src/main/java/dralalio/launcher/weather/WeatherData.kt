/*
 * Kotlinx-serialization models of a forecast. Every field has a default, so partial JSON still
 * parses. The transient lastUpdate is set only through configure, which is called once after
 * parsing with the unit choice. toPreview then picks the hourly point that covers a moment and
 * formats it through WeatherProvider's helpers.
 */
package dralalio.launcher.weather

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The weather service's answer for one place: hourly and daily forecasts, times in epoch ms,
 * temperatures in °C and precipitation chances from 0 to 1. [configure] converts to the user's
 * units once after parsing.
 */
@Serializable
class WeatherData(
    val hourlyForecast: HourlyForecast = HourlyForecast(),
    val dailyForecast: DailyForecast = DailyForecast(),
    val isFromLegacyProvider: Boolean = false
) {
    /** When the data was fetched (the cache file's time for cached data). */
    @Transient
    var lastUpdate: Long = 0
        private set

    /**
     * Mutates the points in place, so a second call with metric false converts again: 20 °C
     * becomes 68, and a second pass turns that into 154.4. lastUpdate is not serialized and so
     * must be set here.
     */
    fun configure(metric: Boolean, lastUpdate: Long) {
        this.lastUpdate = lastUpdate
        if (!metric) {
            hourlyForecast.points.forEach { it.temperature = toFahrenheit(it.temperature) }
            dailyForecast.points.forEach {
                it.high = toFahrenheit(it.high)
                it.low = toFahrenheit(it.low)
            }
        }
    }

    /** The hourly point whose hour contains [time]. */
    fun findHourlyPoint(time: Long): HourlyWeatherDataPoint? =
        hourlyForecast.points.firstOrNull { time >= it.time && time < it.time + HOUR_MS }

    /**
     * Null when no hourly point covers now, and a point without an icon gives a null drawable.
     * With a point at time 0, a now of 3,599,999 matches and 3,600,000 does not.
     */
    fun toPreview(now: Long): WeatherProvider.WeatherPreview? = findHourlyPoint(now)?.let {
        WeatherProvider.WeatherPreview(
            WeatherProvider.formatTemperature(it.temperature),
            it.icon?.let { icon -> WeatherProvider.drawableForIcon(icon) },
            isFromLegacyProvider
        )
    }

    /**
     * For example, -40 stays -40 and 100 becomes 212.
     */
    private fun toFahrenheit(celsius: Float) = celsius * 9f / 5f + 32f

    companion object {
        /**
         * One hour in milliseconds, 3,600,000; each hourly point covers the span from its time up
         * to, but not including, time + HOUR_MS.
         */
        private const val HOUR_MS = 60 * 60_000L
    }
}

@Serializable
class HourlyForecast(val points: List<HourlyWeatherDataPoint> = emptyList())

@Serializable
class DailyForecast(val points: List<DailyWeatherDataPoint> = emptyList())

@Serializable
class HourlyWeatherDataPoint(val time: Long, var temperature: Float, val precipitation: Float = 0f, val icon: String? = null)

@Serializable
class DailyWeatherDataPoint(val time: Long, var high: Float, var low: Float, val icon: String? = null)
