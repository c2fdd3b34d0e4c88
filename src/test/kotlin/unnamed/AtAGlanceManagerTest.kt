/*
 * Checks the clock row's at-a-glance data. Without the Pro entitlement, no weather provider exists
 * and the info holds two nulls, even with the weather and battery prefs on. The battery receiver
 * turns battery intents into a percentage string. Battery state comes from ACTION_BATTERY_CHANGED
 * broadcasts built by a small helper; sending them sticky lets a receiver created later read the
 * current state.
 */
package unnamed

import android.content.Intent
import android.os.BatteryManager
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AtAGlanceManagerTest {
    /**
     * Carries only the level and scale extras; the percentage is level / scale.
     */
    private fun battery(level: Int, scale: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)

    /** Weather and battery prefs on, but without the Pro entitlement neither is shown on the clock row. */
    @Test
    fun withoutProNothingIsShown() {
        TestLauncher.prefs().edit().putBoolean("dralalio.launcher.key.SHOW_BATTERY", true)
            .putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true).commit()
        // Sent sticky before home starts, so battery state is available however early it is read.
        TestLauncher.app.sendStickyBroadcast(battery(45, 100))
        TestLauncher.acceptedTerms()
        val root = TestLauncher.startHome().get().window.decorView
        val glance = TestLauncher.component().atAGlanceManager
        assertNull(glance.weather)
        assertEquals(AtAGlanceManager.AtAGlanceInfo(null, null), glance.info)
        assertEquals(View.GONE, root.findViewById<View>(R.id.weather_button).visibility)
    }

    /** The receiver the manager creates for Pro users reads the sticky intent: 45/100 gives "45%"; an unchanged level is skipped. */
    @Test
    fun batteryReceiverFormatsStickyLevel() {
        val app = TestLauncher.app
        app.sendStickyBroadcast(battery(45, 100))
        val component = TestLauncher.component()
        val receiver = BatteryReceiver(component.atAGlanceManager, component.tasks, app)
        TestLauncher.idle()
        assertEquals("45%", receiver.status?.percentage)
        // 45 of 50 would be 90%, but the level 45 is unchanged, so the update is skipped and the
        // text stays 45%.
        app.sendBroadcast(battery(45, 50))
        TestLauncher.idle()
        assertEquals("45%", receiver.status?.percentage)
        app.sendBroadcast(battery(30, 50))
        TestLauncher.idle()
        // A changed level is applied: 30 / 50 gives 60%.
        assertEquals("60%", receiver.status?.percentage)
        receiver.stop()
    }
}
