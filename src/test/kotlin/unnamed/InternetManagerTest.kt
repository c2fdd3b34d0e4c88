/*
 * Tests the component's internet manager against Robolectric's connectivity shadows. setInternet
 * replaces the active network's capabilities with a set that has the internet capability or lacks
 * it. The tests check that isConnected follows this. A coroutine suspended in awaitInternetOn must
 * resume only after a network callback reports availability. Opening Wi-Fi settings must start the
 * internet connectivity panel.
 */
package unnamed

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import dralalio.launcher.TestLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class InternetManagerTest {
    /**
     * One ConnectivityManager per test instance, shared by setInternet and the callback checks.
     */
    private val cm = TestLauncher.app.getSystemService(ConnectivityManager::class.java)

    private fun setInternet(on: Boolean) {
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The new capabilities replace those of the current active network, so isConnected reads
        // the change at once.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** isConnected follows the network; a waiting fetch resumes when a network becomes available. */
    @Test
    fun awaitInternetResumesWhenNetworkReturns() {
        val internet = TestLauncher.component().internetManager
        setInternet(false)
        assertFalse(internet.isConnected)
        var resumed = false
        // Launched on the main dispatcher, so idling the main looper runs it up to its suspension
        // point.
        GlobalScope.launch(Dispatchers.Main) {
            internet.awaitInternetOn(Looper.getMainLooper())
            resumed = true
        }
        TestLauncher.idle()
        assertFalse(resumed)
        setInternet(true)
        assertTrue(internet.isConnected)
        val callbacks = shadowOf(cm).networkCallbacks.toList()
        // The system may report the network twice; the second report is ignored.
        callbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        callbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        TestLauncher.idle()
        assertTrue(resumed)
        // Once it has resumed, none of the callbacks seen while waiting are still registered.
        assertTrue(shadowOf(cm).networkCallbacks.none { it in callbacks })
    }

    /** The Wi-Fi button's action opens the internet settings panel. */
    @Test
    fun openWifiSettingsStartsInternetPanel() {
        TestLauncher.component().internetManager.openWifiSettings()
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY,
            shadowOf(TestLauncher.app).nextStartedActivity.action)
    }
}
