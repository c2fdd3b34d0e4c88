/*
 * Checks start-up behaviour through the shared TestLauncher helpers, with a fresh application and
 * preferences for each test. The tests cover several cases: apps already installed reach the model
 * on a later boot, and the stored version preference is migrated on the first component() call.
 * They also check that broadcasts to the running launcher update its apps and preferences, and
 * that a debuggable flag turns StrictMode on. Preferences are written before component() or
 * startHome, so start-up reads them. Each broadcast check removes or overwrites a key first, so
 * the assertion can only pass once the handler has written it.
 */
package dralalio.launcher.core

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.StrictMode
import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Returns a set of package names, so order and duplicates do not affect the checks.
     */
    private fun appLabels() = TestLauncher.component().saveSystem.getAppItemInfos()
        .map { it.component.packageName }.toSet()

    @Test
    fun laterBoot_initHomeAddsInstalledApps() {
        TestLauncher.installApp("com.example.mail", "Mail")
        TestLauncher.installApp("com.example.maps", "Maps")
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        // The wait uses the same condition as the assertion, so the assertion runs after loading
        // or after 30 s. The message prints the set on failure.
        TestLauncher.settle { appLabels().containsAll(listOf("com.example.mail", "com.example.maps")) }
        assertTrue(appLabels().toString(), appLabels().containsAll(listOf("com.example.mail", "com.example.maps")))
    }

    @Test
    fun migrationFrom150RunsLaterStepsAndStores231() {
        // Written before the component exists, so migration sees 150. The count of 4 is checked at
        // the end to survive migration unchanged.
        TestLauncher.prefs().edit().putInt("dralalio.launcher.key.VERSION_NAME", 150)
            .putInt("dralalio.launcher.key.HIGH_USAGE_COUNT", 4).commit()
        // Creating the component is the only step; the assertions show that this alone runs the
        // migration.
        TestLauncher.component()
        val prefs = TestLauncher.prefs()
        assertEquals(231, prefs.getInt("dralalio.launcher.key.VERSION_NAME", 0))
        assertTrue(prefs.getBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", false))
        assertEquals(156, prefs.getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 0))
        assertTrue(prefs.getBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", false))
        assertEquals(4, prefs.getInt("dralalio.launcher.key.HIGH_USAGE_COUNT", 0))
    }

    @Test
    fun noStoredVersion_stores231AndMigratesNothing() {
        TestLauncher.component()
        val prefs = TestLauncher.prefs()
        assertEquals(231, prefs.getInt("dralalio.launcher.key.VERSION_NAME", 0))
        // contains() checks that the keys were never written, which a false default could not tell
        // apart from a stored false.
        assertFalse(prefs.contains("dralalio.launcher.key.WEATHER_ALLOW_LEGACY"))
        assertFalse(prefs.contains("dralalio.launcher.key.NEW_YEAR_SPECIAL"))
    }

    @Test
    fun broadcastsReachTheirHandlers() {
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        TestLauncher.settle()
        val app = TestLauncher.app
        val prefs = TestLauncher.prefs()

        // Work profile added: the app list is reconciled again and a newly installed app appears.
        TestLauncher.installApp("com.example.notes", "Notes")
        app.sendBroadcast(Intent(Intent.ACTION_MANAGED_PROFILE_ADDED))
        TestLauncher.settle { "com.example.notes" in appLabels() }
        assertTrue(appLabels().toString(), "com.example.notes" in appLabels())

        // Wallpaper changed: the wallpaper is read again and its id stored.
        prefs.edit().remove("dralalio.launcher.key.WALLPAPER_ID").commit()
        app.sendBroadcast(Intent(Intent.ACTION_WALLPAPER_CHANGED))
        TestLauncher.settle { prefs.contains("dralalio.launcher.key.WALLPAPER_ID") }
        assertTrue(prefs.contains("dralalio.launcher.key.WALLPAPER_ID"))

        // Locale changed: the changed system state is seen, labels are re-read and the new state stored.
        prefs.edit().putString("dralalio.launcher.key.SYSTEM_STATE", "old").commit()
        app.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        TestLauncher.settle { prefs.getString("dralalio.launcher.key.SYSTEM_STATE", null) != "old" }
        assertNotEquals("old", prefs.getString("dralalio.launcher.key.SYSTEM_STATE", null))
    }

    @Test
    fun debuggableBuildTurnsOnStrictMode() {
        val app = TestLauncher.app as LauncherApplication
        // Confirms the flag starts unset, so the later true comes from the flag set below.
        assertFalse(LauncherApplication.isDebuggable())
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        try {
            // onCreate is called again by hand because the application was already created before
            // the flag was set.
            app.onCreate()
            assertTrue(LauncherApplication.isDebuggable())
            assertNotEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString())
        } finally {
            // StrictMode policies outlive the test, so both are reset to LAX for the tests that
            // run later in the same process.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX)
        }
    }
}
