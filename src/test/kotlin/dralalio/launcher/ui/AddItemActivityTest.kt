/*
 * Tests the confirm-pin screen, AddItemActivity, with pin requests the test builds itself.
 * pinRequest wraps a dynamic Proxy of the hidden IPinItemRequest interface in a real
 * LauncherApps.PinItemRequest, and records into a Request what the activity asked of it. start
 * launches the activity with or without that request and settles. Shortcut requests show a card
 * and are accepted on the positive button. Cancel, scrim, missing or invalid requests close
 * without accepting. Widget requests are either bound and placed in the widget feed, or first ask
 * for bind permission.
 */
package dralalio.launcher.ui

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import unnamed.WidgetItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AddItemActivityTest {
    /** What the system's side of a pin request saw: validity it reports and the options it was accepted with. */
    private class Request(var valid: Boolean = true) {
        /**
         * The Bundle passed to accept; for widget requests it has to carry the new app widget id.
         */
        var accepted: Bundle? = null
        /**
         * Counts accept calls, so tests can check a request was accepted once or not at all.
         */
        var acceptCount = 0
    }

    private fun pinRequest(type: Int, state: Request, shortcut: ShortcutInfo? = null,
                           widget: AppWidgetProviderInfo? = null): LauncherApps.PinItemRequest {
        // The interface is loaded by name, and the PinItemRequest constructor is reached through
        // reflection.
        val iface = Class.forName("android.content.pm.IPinItemRequest")
        val inner = Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, method, args ->
            when (method.name) {
                "isValid" -> state.valid
                "getShortcutInfo" -> shortcut
                "getAppWidgetProviderInfo" -> widget
                "getExtras" -> null
                "accept" -> { state.acceptCount++; state.accepted = args?.get(0) as Bundle?; true }
                else -> null
            }
        }
        return LauncherApps.PinItemRequest::class.java.getConstructor(iface, Int::class.javaPrimitiveType)
            .newInstance(inner, type)
    }

    private fun start(request: LauncherApps.PinItemRequest?) = Robolectric.buildActivity(AddItemActivity::class.java,
        Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).apply {
            if (request != null) putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request)
        }).setup().also { TestLauncher.settle() }

    /**
     * An 8 by 8 bitmap icon, so the card's image view gets a drawable.
     */
    private fun shortcut() = ShortcutInfo.Builder(TestLauncher.app, "pin-1")
        .setShortLabel("Pinned page")
        .setIcon(Icon.createWithBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        .setIntent(Intent(Intent.ACTION_VIEW))
        .build()

    @Test
    fun shortcutRequestShowsCardAndAddAcceptsIt() {
        val state = Request()
        val activity = start(pinRequest(LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT, state, shortcut())).get()
        assertEquals("Add to home screen", activity.findViewById<TextView>(R.id.header_text_view).text.toString())
        assertEquals("Pinned page", activity.findViewById<TextView>(R.id.content_text_view).text.toString())
        assertNotNull(activity.findViewById<ImageView>(R.id.icon_image_view).drawable)

        activity.findViewById<View>(R.id.button_positive).performClick()
        assertEquals(1, state.acceptCount)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelOrScrimClosesWithoutAccepting() {
        // Each button gets a fresh activity and a fresh Request, so one run's accept count cannot
        // leak into the next.
        for (id in intArrayOf(R.id.button_negative, R.id.scrim)) {
            val state = Request()
            val activity = start(pinRequest(LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT, state, shortcut())).get()
            activity.findViewById<View>(id).performClick()
            assertTrue(activity.isFinishing)
            assertEquals(0, state.acceptCount)
        }
    }

    @Test
    fun missingOrExpiredRequestShowsErrorAndCloses() {
        // Toast counts are compared against a baseline because earlier toasts in the run are still
        // counted.
        var toasts = ShadowToast.shownToastCount()
        assertTrue(start(null).get().isFinishing)
        assertEquals(toasts + 1, ShadowToast.shownToastCount())

        val state = Request()
        val activity = start(pinRequest(LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT, state, shortcut())).get()
        // The request turns invalid only after the card is shown, so the validity check must run
        // again when Add is clicked.
        state.valid = false
        toasts = ShadowToast.shownToastCount()
        activity.findViewById<View>(R.id.button_positive).performClick()
        assertEquals(0, state.acceptCount)
        assertTrue(activity.isFinishing)
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
    }

    private fun widgetInfo() = AppWidgetProviderInfo().apply {
        provider = ComponentName("com.example.clock", "com.example.clock.ClockWidget")
        // The provider's ActivityInfo carries the label "Clock" shown on the card and an
        // application uid set to the test process.
        providerInfo = android.content.pm.ActivityInfo().apply {
            packageName = provider.packageName
            name = provider.className
            nonLocalizedLabel = "Clock"
            applicationInfo = android.content.pm.ApplicationInfo().apply {
                packageName = provider.packageName
                uid = android.os.Process.myUid()
            }
        }
        minWidth = 100
        minHeight = 100
    }

    @Test
    fun widgetRequestBindsAcceptsWithIdAndPlacesWidget() {
        // The provider's package is installed and home started, so the widget feed exists to
        // receive the widget.
        TestLauncher.installApp("com.example.clock", "Clock")
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        val info = widgetInfo()
        val manager = shadowOf(AppWidgetManager.getInstance(TestLauncher.app))
        manager.addInstalledProvider(info)
        // With binding allowed, the positive button binds at once instead of asking the user.
        manager.setAllowedToBindAppWidgets(true)
        val state = Request()
        val activity = start(pinRequest(LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET, state, widget = info)).get()
        assertEquals("Clock", activity.findViewById<TextView>(R.id.content_text_view).text.toString())

        activity.findViewById<View>(R.id.button_positive).performClick()
        val widgetFeed = TestLauncher.component().feedManager.widgetFeed
        TestLauncher.settle { widgetFeed.feedItem is WidgetItem }
        assertEquals(1, state.acceptCount)
        assertTrue(state.accepted!!.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
        val widget = widgetFeed.feedItem as WidgetItem
        // The id handed to accept must be the same one the placed widget holds.
        assertEquals(state.accepted!!.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID), widget.widgetId)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun widgetRequestWithoutBindPermissionAsksForItFirst() {
        val info = widgetInfo()
        // Binding is refused here, so the positive button must first start the system bind request
        // for a result.
        shadowOf(AppWidgetManager.getInstance(TestLauncher.app)).setAllowedToBindAppWidgets(false)
        val state = Request()
        val activity = start(pinRequest(LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET, state, widget = info)).get()
        activity.findViewById<View>(R.id.button_positive).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, started.intent.action)
        assertEquals(info.provider, started.intent.getParcelableExtra<ComponentName>(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER))
        assertEquals(0, state.acceptCount)
        // The activity stays open waiting for the bind result, and nothing has been accepted or
        // placed yet.
        assertFalse(activity.isFinishing)
        assertNull(TestLauncher.component().feedManager.widgetFeed.feedItem as? WidgetItem)
    }
}
