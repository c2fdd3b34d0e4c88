/*
 * Tests the weather provider against a cache file written to the app's cache directory before the
 * provider is built, so no network is involved. Each test builds the provider from the component's
 * at-a-glance manager and the component, then waits for it to load. After its asserts, each test
 * calls onDestroy so the provider does not outlive the test. The tests cover unit conversion and
 * the clock-row preview, the forecast overlay's tile counts, clearing a saved location and the
 * permission request from the weather card.
 */
package dralalio.launcher.weather

import android.Manifest
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import unnamed.InfoScreenItem

@RunWith(RobolectricTestRunner::class)
class WeatherProviderTest {
    /**
     * The provider (which the app creates only for Pro users; the test creates it itself) reads the
     * cached answer, converts it to °F when USE_METRIC_UNITS is off and derives the clock-row preview;
     * an unknown icon name still gives a drawable-less preview instead of a crash.
     */
    @Test
    fun cachedWeatherIsParsedInUserUnits() {
        val now = System.currentTimeMillis()
        val app = TestLauncher.app
        // The hourly point is a minute old and its icon name is unknown to the provider; parsing
        // still succeeds with the trailing extra key present.
        File(app.cacheDir, "weather").writeText("""{"hourlyForecast":{"points":[
            {"time":${now - 60_000},"temperature":20.0,"precipitation":0.5,"icon":"tornado"}]},
            "dailyForecast":{"points":[{"time":$now,"high":30.0,"low":10.0,"icon":"rain"}]},"extra":1}""")
        // commit writes synchronously, so the pref is stored before home and the provider read it.
        TestLauncher.prefs().edit().putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", false).commit()
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        val component = TestLauncher.component()
        val provider = WeatherProvider(component.atAGlanceManager, component)
        TestLauncher.settle { provider.weatherData != null }
        val data = provider.weatherData!!
        // With metric units off, 20 °C becomes 20 × 9/5 + 32 = 68 °F, and the daily high of 30 °C
        // becomes 86 °F.
        assertEquals(68f, data.hourlyForecast.points[0].temperature, 0.01f)
        assertEquals(86f, data.dailyForecast.points[0].high, 0.01f)
        val preview = provider.preview
        assertNotNull(preview)
        // The preview is compared with the provider's own formatter, so the test does not fix the
        // exact temperature format.
        assertEquals(WeatherProvider.formatTemperature(68f), preview!!.displayTemperature)
        // A null icon is the expected result for the unknown "tornado" name, instead of an
        // exception.
        assertNull(preview.loadIcon(app))
        provider.onDestroy()
    }

    /** The forecast overlay (as the clock row's weather button opens it) shows the hourly tiles from now on and today's tile. */
    @Test
    fun forecastShowsHourlyAndDailyTiles() {
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        // Three hourly points lie one hour ago, one minute ago and one hour ahead. The overlay
        // shows 2 hourly tiles, so the hour-old point is dropped while the current one stays.
        File(TestLauncher.app.cacheDir, "weather").writeText("""{"hourlyForecast":{"points":[
            {"time":${now - hour},"temperature":18.0,"precipitation":0.0,"icon":"rain"},
            {"time":${now - 60_000},"temperature":20.0,"precipitation":0.0,"icon":"rain"},
            {"time":${now + hour},"temperature":21.0,"precipitation":0.2,"icon":"rain"}]},
            "dailyForecast":{"points":[{"time":$now,"high":30.0,"low":10.0,"icon":"rain"}]}}""")
        TestLauncher.acceptedTerms()
        val home = TestLauncher.startHome().get()
        val component = TestLauncher.component()
        val provider = WeatherProvider(component.atAGlanceManager, component)
        TestLauncher.settle { provider.weatherData != null }
        // Adding the dialog model to the overlay queue opens the forecast overlay, anchored to the
        // clock view.
        component.overlayQueue.add(WeatherDialogModel(component, provider, home.findViewById(R.id.clock)))
        TestLauncher.idle()
        val hourly = home.findViewById<RecyclerView>(R.id.recycler_view_hourly).adapter!!
        val daily = home.findViewById<RecyclerView>(R.id.recycler_view_daily).adapter!!
        assertEquals(2, hourly.itemCount)
        assertEquals(1, daily.itemCount)
        provider.onDestroy()
    }

    /** A saved location can be cleared: the provider then has none and the summary says so. */
    @Test
    fun locationIsClearedToNone() {
        // Latitude, longitude and name are stored before start, so the provider has a location as
        // soon as it exists.
        TestLauncher.prefs().edit().putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 48.1f)
            .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 11.6f)
            .putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", "Munich").commit()
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        val component = TestLauncher.component()
        val provider = WeatherProvider(component.atAGlanceManager, component)
        TestLauncher.idle()
        assertTrue(provider.hasLocation())
        assertEquals("Munich", WeatherProvider.getLocationSummary(component))
        // The idle that follows lets any work posted by clearing finish before hasLocation is
        // checked again.
        provider.clearLocation()
        TestLauncher.idle()
        assertFalse(provider.hasLocation())
        provider.onDestroy()
    }

    /** The weather card's button (automatic location) without the location permission asks for the permission. */
    @Test
    fun automaticLocationAsksForThePermission() {
        TestLauncher.acceptedTerms()
        val home = TestLauncher.startHome().get()
        val component = TestLauncher.component()
        val provider = WeatherProvider(component.atAGlanceManager, component)
        // The app keeps a provider only for Pro users; the test starts past that check.
        ReflectionHelpers.setField(component.atAGlanceManager, "weather", provider)
        val section = component.homeScreen.getHomeScreen()
        // Rebuilds the info card of type 12, which now sees the provider set above.
        section.infoManager.updateHsiForType(12)
        TestLauncher.idle()
        val rows = component.homeScreen.getAdapter().items
        val index = rows.indexOfFirst { it is InfoScreenItem && it.infoType == 12 }
        // Layout runs before and after the scroll so the card's row has a view holder;
        // findViewHolderForAdapterPosition gives null for rows not laid out.
        TestLauncher.layout(home)
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        list.scrollToPosition(index)
        TestLauncher.layout(home)
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        TestLauncher.idle()
        val request = shadowOf(home).lastRequestedPermission
        assertNotNull(request)
        // Exactly one permission is requested, and it is the coarse location one.
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        provider.onDestroy()
    }
}
