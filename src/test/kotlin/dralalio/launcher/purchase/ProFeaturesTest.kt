/*
 * Stores a purchase row whose token nothing verifies, starts home, and checks that entitlements
 * count it as unverified yet grant no Pro. Two Pro-gated effects are checked with it: the hidden
 * status bar stays off despite the preference, and the weather manager yields no auth token.
 */
package dralalio.launcher.purchase

import android.view.View
import dralalio.launcher.TestLauncher
import dralalio.launcher.weather.WeatherUserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.PurchaseEntity

/** Pro-only features ask currentEntitlements(); a stored token that nothing verifies grants none of them. */
@RunWith(RobolectricTestRunner::class)
class ProFeaturesTest {
    @Test
    fun unverifiedTokenUnlocksNoProFeature() {
        TestLauncher.acceptedTerms()
        // This preference asks to hide the status bar; the fullscreen check below shows it takes
        // no effect without Pro.
        TestLauncher.prefs().edit().putBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", true).commit()
        val dao = TestLauncher.component().database.orderDao()
        // Inserted on its own thread and joined before home starts, so the row exists when
        // entitlements load.
        Thread { dao.insertPurchase(PurchaseEntity("tok", "1.iap.pro.lifetime", 1L, "GPA.7", "a.b.c", 0x3)) }
            .apply { start(); join() }
        val home = TestLauncher.startHome().get()
        val model = TestLauncher.component().dataBinder
        // Waits until the stored row has been loaded and marked as unverified.
        TestLauncher.settle { model.currentEntitlements().hasUnverified }

        assertFalse(model.currentEntitlements().hasPro())
        assertEquals(0, home.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        var token: String? = "unset"
        // Run on a joined thread; token starts as a non-null value, so assertNull shows that
        // getAuthToken really returned null.
        Thread { token = WeatherUserManager(TestLauncher.component()).getAuthToken() }.apply { start(); join() }
        assertNull(token)
    }
}
