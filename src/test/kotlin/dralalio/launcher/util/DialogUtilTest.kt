/*
 * Tests DialogUtil's dialogs on a running home activity: their titles and button texts, what each
 * button leads to, and the texts they share through a chooser. setUp accepts the terms, starts
 * home and drains the started-activity queue, so every intent a test inspects comes from the
 * dialog under test. Some dialogs appear after idle. Others are built by coroutines of the model
 * and are awaited by title. All dialogs are read through ShadowDialog's latest dialog, so a new
 * dialog shows up as a change in that reference.
 */
package dralalio.launcher.util

import android.app.Dialog
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.PurchaseEntity

@RunWith(RobolectricTestRunner::class)
class DialogUtilTest {
    private lateinit var home: HomeActivity
    /**
     * A getter, so each access fetches the component from TestLauncher rather than holding one.
     */
    private val component get() = TestLauncher.component()

    @Before
    fun setUp() {
        TestLauncher.acceptedTerms()
        home = TestLauncher.startHome().get()
        while (shadowOf(TestLauncher.app).nextStartedActivity != null) Unit
    }

    private fun latest(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Reads the text of a TextView by id inside the dialog's own layout.
     */
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Dialog.click(id: Int) {
        findViewById<TextView>(id).performClick()
        // A click may open further dialogs or activities, and idle lets that work run before the
        // next check.
        TestLauncher.idle()
    }

    /** The dialog a coroutine of the model builds, once it is up. */
    private fun awaitDialog(title: String): Dialog {
        // The latest dialog may be null or an older one. The wait ends only for a showing dialog
        // with the expected title.
        TestLauncher.settle { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.text(R.id.dialog_title) == title } == true }
        return latest()
    }

    /**
     * Returns the shared text. The next started activity must be a chooser, and the text is the
     * EXTRA_TEXT of the intent it wraps, or null when absent.
     */
    private fun sharedText(): String? {
        val chooser = shadowOf(TestLauncher.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.getStringExtra(Intent.EXTRA_TEXT)
    }

    @Test
    fun noFavoritesDialogOffersEditing() {
        DialogUtil.showNoFavoritesDialog(component, home)
        TestLauncher.idle()
        val dialog = latest()
        assertEquals("No favorites yet", dialog.text(R.id.dialog_title))
        assertEquals("Got it", dialog.text(R.id.dialog_positive))
        // The negative button closes the dialog and opens the home screen editor.
        dialog.click(R.id.dialog_negative)
        assertFalse(dialog.isShowing)
        assertEquals("EditHomeScreen", component.homeScreen.getCurrentScreen()?.javaClass?.simpleName)
    }

    @Test
    fun notificationsBrokenLeadsToAccessAndCancellationDialogs() {
        val dots = component.notificationHandler
        DialogUtil.showNotificationsBrokenDialog(dots, component, home)
        TestLauncher.idle()
        val broken = latest()
        assertEquals("Notifications not working?", broken.text(R.id.dialog_title))
        val list = broken.findViewById<ListView>(R.id.dialog_list)
        assertEquals("Toggle notification access", list.adapter.getItem(0).toString())
        // Picks the first list entry by position, as a tap would.
        list.performItemClick(null, 0, 0)
        TestLauncher.idle()
        assertFalse(broken.isShowing)

        val access = latest()
        assertEquals(home.getString(R.string.title_missing_notification_access), access.text(R.id.dialog_title))
        // Refusing access leads to a second dialog that asks whether to turn dots off.
        access.click(R.id.dialog_negative)
        val cancellation = latest()
        assertEquals("Turn off notification dots?", cancellation.text(R.id.dialog_title))
        cancellation.click(R.id.dialog_positive)
        // Confirming that dialog switches notification dots off.
        assertFalse(dots.areDotsEnabled())

        // The access dialog's positive button turns dots on and opens the access settings.
        DialogUtil.showMissingNotificationAccessDialog(dots, component, home)
        TestLauncher.idle()
        latest().click(R.id.dialog_positive)
        assertTrue(dots.areDotsEnabled())
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
            shadowOf(TestLauncher.app).nextStartedActivity.action)
        // With dots off already, cancelling shows no cancellation dialog.
        dots.setDotsEnabled(false)
        DialogUtil.showMissingNotificationAccessDialog(dots, component, home)
        TestLauncher.idle()
        val again = latest()
        again.click(R.id.dialog_negative)
        // Identity check: no new dialog appeared, so the latest is still the one just cancelled.
        assertTrue(latest() === again)
    }

    @Test
    fun usageDumpAndOrderIdDialogsShowAndShareTheirTexts() {
        DialogUtil.showUsageDump(component, home)
        val usage = awaitDialog("App usage")
        val text = usage.text(R.id.dialog_message)
        // The message starts with this fixed header.
        assertTrue(text, text.startsWith("Number of ... used apps:"))
        usage.click(R.id.dialog_positive)
        assertEquals(text, sharedText())

        val dao = component.database.orderDao()
        // Inserts one purchase on a thread joined at once; the order id dialog then reads it back.
        Thread { dao.insertPurchase(PurchaseEntity("token", "1.iap.pro.lifetime", 1L, "GPA.42-1", null, 0x1)) }
            .apply { start(); join() }
        DialogUtil.showOrderIdDialog(component, home)
        val orders = awaitDialog("Order ids")
        // With a single purchase the message is exactly its order id.
        assertEquals("GPA.42-1", orders.text(R.id.dialog_message))
        orders.click(R.id.dialog_positive)
        assertEquals("GPA.42-1", sharedText())
    }

    @Test
    fun notificationLogDialogSharesTheLog() {
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        // The listener is created and connected before the log dialog is shown.
        listener.onListenerConnected()
        DialogUtil.showNotificationLogDialog(component, home)
        TestLauncher.idle()
        val log = latest()
        assertEquals("Notification log", log.text(R.id.dialog_title))
        val text = log.text(R.id.dialog_message)
        // The log text starts with the disclaimer string.
        assertTrue(text, text.startsWith(home.getString(R.string.dialog_notif_log_disclaimer)))
        log.click(R.id.dialog_positive)
        assertEquals(text, sharedText())
    }
}
