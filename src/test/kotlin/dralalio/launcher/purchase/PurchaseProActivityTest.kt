/*
 * Opens the Pro purchase screen from home through a task action, and checks what it shows online,
 * offline and after a stored purchase fails verification. Network state is set on Robolectric's
 * ConnectivityManager shadow before the screen opens. StandInStore is cleared before and after
 * each test, so stored purchases never carry over. The last test follows a failure from the
 * screen's error view through contact and retry to the home info card.
 */
package dralalio.launcher.purchase

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInStore
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import dralalio.launcher.purchase.ui.PurchaseProActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import unnamed.InfoScreenItem

@RunWith(RobolectricTestRunner::class)
class PurchaseProActivityTest {
    private val app get() = TestLauncher.app

    @Before
    fun setUp() {
        StandInStore.clear()
        TestLauncher.acceptedTerms()
    }

    @After
    fun tearDown() = StandInStore.clear()

    private fun connectivity() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** The device is online: its active network has internet. */
    private fun online() {
        // A capabilities object with internet is attached to the shadow's active network.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity()).setNetworkCapabilities(connectivity().activeNetwork, caps)
    }

    private fun openProFromHome(): PurchaseProActivity {
        TestLauncher.startHome()
        // Action 34 on home starts PurchaseProActivity; the activity is then built from that exact
        // started intent.
        TestLauncher.component().tasks.postAction(34)
        TestLauncher.idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PurchaseProActivity::class.java.name, started.component?.className)
        // setup runs the activity through to resume, and idle lets its posted work finish before
        // any assertion.
        val activity = Robolectric.buildActivity(PurchaseProActivity::class.java, started).setup().get()
        TestLauncher.idle()
        return activity
    }

    private fun text(activity: PurchaseProActivity, id: Int) = activity.findViewById<TextView>(id)

    @Test
    fun proScreenShowsProductsAndBuyingEndsUnpaid() {
        online()
        val activity = openProFromHome()
        assertEquals("Pro is not unlocked.", text(activity, R.id.pro_status).text.toString())
        assertEquals(View.VISIBLE, text(activity, R.id.purchase_iap).visibility)
        assertEquals(View.VISIBLE, text(activity, R.id.purchase_sub).visibility)
        // With no price from the store, the buy button shows a label without a price.
        assertEquals("Buy once (price unavailable)", text(activity, R.id.purchase_iap).text.toString())

        text(activity, R.id.purchase_iap).performClick()
        TestLauncher.idle()
        val status = text(activity, R.id.pro_status).text.toString()
        // Buying ends with billing code 3 in the status, and Pro stays locked.
        assertTrue(status, status.startsWith("Pro is not unlocked.\nPurchase not possible: Billing code 3"))
        assertFalse(TestLauncher.component().dataBinder.currentEntitlements().hasPro())
    }

    @Test
    fun noNetworkShowsNoNetworkView() {
        // Both the network list and the active network info are cleared, so the screen sees no
        // connection.
        shadowOf(connectivity()).clearAllNetworks()
        shadowOf(connectivity()).setActiveNetworkInfo(null)
        val activity = openProFromHome()
        assertEquals("No internet connection", text(activity, R.id.error_title).text.toString())
        val button = text(activity, R.id.error_button)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(View.GONE, text(activity, R.id.purchase_iap).visibility)
        button.performClick()
        // Only that some activity was started is checked, not which one.
        assertNotNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun storedPurchaseFailsVerificationAndShowsFailureWithRetryAndContact() {
        // The stored purchase's order id reappears in the contact mail; verifying it ends with
        // response code 4.
        StandInStore.putPurchase(Purchase("""{"orderId":"GPA.1234-5678","productId":"1.iap.pro.lifetime",
            "purchaseTime":1600000000000,"purchaseToken":"token-of-this-test","purchaseState":0}""", "sig"),
            BillingClient.SkuType.INAPP)
        online()
        val activity = openProFromHome()
        val model = TestLauncher.component().dataBinder
        // Waits for both the recorded failure and the visible error view, since the two update
        // separately.
        TestLauncher.settle { model.lastFailure != null && text(activity, R.id.error_title).visibility == View.VISIBLE }

        val failure = model.lastFailure!!
        assertEquals(4, failure.responseCode)
        assertFalse(model.currentEntitlements().hasPro())
        // The purchase counts as unverified, not as Pro.
        assertTrue(model.currentEntitlements().hasUnverified)
        assertEquals("Purchase failed", text(activity, R.id.error_title).text.toString())
        val message = text(activity, R.id.error_message).text.toString()
        assertTrue(message, message.startsWith("The purchase could not be verified. Please try again"))
        assertTrue(message, message.contains("Error code 4"))
        assertEquals("Retry", text(activity, R.id.error_retry).text.toString())

        // Contact starts an activity whose extras carry the order id.
        text(activity, R.id.error_contact).performClick()
        val mail = shadowOf(app).nextStartedActivity
        assertNotNull(mail)
        assertTrue(mail.toString() + mail.extras, (mail.extras?.toString() ?: "").contains("GPA.1234-5678"))

        // Retry clears lastFailure at once; the new attempt then fails again with the same code.
        text(activity, R.id.error_retry).performClick()
        assertNull(model.lastFailure)
        // The home screen's info card 10 "purchase failed" shows.
        val home = TestLauncher.component().homeScreen.getHomeScreen()
        // settle waits until the repeated failure and the type 10 card on the home item list are
        // both present.
        TestLauncher.settle { model.lastFailure != null && home.hsiList.any { it is InfoScreenItem && it.infoType == 10 } }
        assertEquals(4, model.lastFailure!!.responseCode)
        assertTrue(home.hsiList.any { it is InfoScreenItem && it.infoType == 10 })
    }
}
