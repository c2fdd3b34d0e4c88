/*
 * Exercises the remote-config gate in a booted home screen. The first test checks three results of
 * a failed fetch: the defaults are in place, the failure is logged under the CrashReporter tag,
 * and the update card of info type 6 appears. The second test follows the update button's target.
 * With no app able to open market links it opens the configured download link; once such an app is
 * registered, it opens the store's details page for this package. setUp accepts the terms before
 * either test starts the home activity.
 */
package dralalio.launcher.util

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.InfoScreenItem

@RunWith(RobolectricTestRunner::class)
class RemoteConfigGateTest {
    @Before
    fun setUp() = TestLauncher.acceptedTerms()

    @Test
    fun bootSetsDefaultsLogsFailedFetchAndShowsUpdateCard() {
        TestLauncher.startHome()
        val home = TestLauncher.component().homeScreen.getHomeScreen()
        // The card is added asynchronously, so the test waits for it before reading the config.
        TestLauncher.settle { home.hsiList.any { it is InfoScreenItem && it.infoType == 6 } }
        val config = TestLauncher.component().remoteConfig
        assertEquals("1.iap.pro.lifetime", config.getString("sku_iap"))
        assertEquals("https://downloads.example/releases", config.getString("external_download_link"))
        assertTrue(ShadowLog.getLogsForTag("CrashReporter").any { it.msg == "Fetch failed" })
        // Default min_version 0 after the gate's date: an update is required, and card 6 shows.
        assertTrue(RemoteConfigGate.isUpdateRequired(config))
        assertTrue(home.hsiList.any { it is InfoScreenItem && it.infoType == 6 })
    }

    @Test
    fun updateButtonOpensDownloadLinkElseStore() {
        TestLauncher.startHome()
        val app = TestLauncher.app
        // The first call runs before any store app is installed, so the plain download link is the
        // expected target.
        RemoteConfigGate.openDownloadLink(TestLauncher.component(), null)
        val link = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://downloads.example/releases", link.dataString)

        TestLauncher.installApp("com.android.vending", "Store", "com.android.vending.AssetBrowserActivity")
        // Installing the package alone is not enough: the store activity must also resolve
        // ACTION_VIEW with the market scheme before the gate chooses it.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"),
            IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") })
        RemoteConfigGate.openDownloadLink(TestLauncher.component(), null)
        val store = shadowOf(app).nextStartedActivity
        // The store intent names the store's package explicitly, so it opens there rather than in
        // a chooser.
        assertEquals("market://details?id=dralalio.launcher", store.dataString)
        assertEquals("com.android.vending", store.component?.packageName)
    }
}
