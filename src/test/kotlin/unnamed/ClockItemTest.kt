/*
 * Tests the clock row on the home screen. The time follows the system 12/24-hour setting and the
 * time-zone broadcast, and the date uses the "EEE, MMM d" pattern. Taps on the date and the clock
 * start the calendar and alarm activities, and a long press switches to another screen. Tests that
 * depend on the hour format set TIME_12_24 before home() starts the activity. Expected strings are
 * built with SimpleDateFormat in Locale.US from the current time.
 */
package unnamed

import android.content.Intent
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.Settings
import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import dralalio.launcher.ui.HomeActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClockItemTest {
    /**
     * Set by home() and used again by tests that lay out after a broadcast.
     */
    private lateinit var home: HomeActivity

    /**
     * Starts home with accepted terms and lays it out once, so the clock and date views hold text;
     * returns the decor view for lookups.
     */
    private fun home(): View {
        TestLauncher.acceptedTerms()
        home = TestLauncher.startHome().get()
        TestLauncher.layout(home)
        return home.window.decorView
    }

    /** Clock row: 24 h time as the system setting says and the "EEE, MMM d" date; taps open calendar and alarms. */
    @Test
    fun clockRowShowsTimeAndOpensCalendarAndAlarms() {
        Settings.System.putString(TestLauncher.app.contentResolver, Settings.System.TIME_12_24, "24")
        val root = home()
        val clock = root.findViewById<TextView>(R.id.clock)
        val date = root.findViewById<TextView>(R.id.date)
        val now = Date()
        assertEquals(SimpleDateFormat("HH:mm", Locale.US).format(now), clock.text.toString())
        assertEquals(SimpleDateFormat("EEE, MMM d", Locale.US).format(now), date.text.toString())

        date.performClick()
        val calendar = shadowOf(TestLauncher.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, calendar.action)
        // The calendar opens at the time path: CalendarContract.CONTENT_URI with "time" appended.
        assertEquals(CalendarContract.CONTENT_URI.buildUpon().appendPath("time").build(), calendar.data)
        clock.performClick()
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(TestLauncher.app).nextStartedActivity.action)
    }

    /** A zone change (TIMEZONE_CHANGED with its "time-zone" extra) refreshes the clock in the new zone. */
    @Test
    fun timezoneChangeShowsTimeInTheNewZone() {
        Settings.System.putString(TestLauncher.app.contentResolver, Settings.System.TIME_12_24, "24")
        val root = home()
        // Kathmandu's offset includes 45 minutes, so its time differs from any whole-hour zone the
        // test may run in.
        val format = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kathmandu") }
        val before = format.format(Date())
        TestLauncher.app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Kathmandu"))
        TestLauncher.idle()
        TestLauncher.layout(home)
        val clock = root.findViewById<TextView>(R.id.clock).text.toString()
        // Either the time formatted before the broadcast or the current one is accepted, since a
        // minute may turn in between.
        assertTrue(clock, clock in setOf(before, format.format(Date())))
    }

    /** 12 h mode appends the AM/PM marker (pref SHOW_AM_PM on by default). */
    @Test
    fun twelveHourModeShowsAmPm() {
        Settings.System.putString(TestLauncher.app.contentResolver, Settings.System.TIME_12_24, "12")
        val clock = home().findViewById<TextView>(R.id.clock)
        // With TIME_12_24 set to "12", the expected text looks like "9:05 PM": the hour has no
        // leading zero and the marker follows.
        val expected = SimpleDateFormat("h:mm a", Locale.US).format(Date())
        assertEquals(expected, clock.text.toString())
    }

    /** Long-press on the clock row in the home state opens the home options screen. */
    @Test
    fun longPressActivatesHomeOptions() {
        val root = home()
        // The long press goes to the clock's parent, the row view, not to the clock text.
        val item = root.findViewById<View>(R.id.clock).parent as View
        val component = TestLauncher.component()
        assertEquals(0, component.homeScreen.currentScreenId)
        item.performLongClick()
        TestLauncher.idle()
        // Only the new screen's type is checked, not its id.
        assertTrue(component.homeScreen.getCurrentScreen().type == 6)
    }

    /** A tap on the date brings a running calendar's task forward; it does not clear that task. */
    @Test
    fun dateTapKeepsTheCalendarsTask() {
        home().findViewById<TextView>(R.id.date).performClick()
        val calendar = shadowOf(TestLauncher.app).nextStartedActivity
        // Masking with NEW_TASK | CLEAR_TASK and expecting NEW_TASK alone requires NEW_TASK and
        // forbids CLEAR_TASK, so a running calendar task is brought forward as it is.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, calendar.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
