/*
 * Checks the home screen's large button. A tap starts the search app's search activity, and a
 * press held past the long-press timeout starts a text assist action. Started intents come from
 * the application shadow's queue, which is drained first so only the button's intents are seen.
 */
package dralalio.launcher.util

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssistLauncherTest {
    @Test
    fun googleButtonTapOpensSearchAndLongPressTheAssistant() {
        TestLauncher.acceptedTerms()
        val home = TestLauncher.startHome().get()
        // Drains intents that home started during start-up; the loop body does nothing.
        while (shadowOf(TestLauncher.app).nextStartedActivity != null) Unit
        home.findViewById<View>(R.id.large_fab).performClick()
        TestLauncher.idle()
        val search = shadowOf(TestLauncher.app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, search.action)
        assertEquals("com.google.android.googlequicksearchbox.SearchActivity", search.component?.className)

        // A long press on the button (through its gesture helper) opens the assistant.
        val now = SystemClock.uptimeMillis()
        // Only a down event is sent, never an up, so the press stays held.
        home.findViewById<View>(R.id.large_fab).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Advancing the main looper 100 ms past the long-press timeout fires the pending
        // long-press callback.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
        val assist = shadowOf(TestLauncher.app).nextStartedActivity
        assertEquals("com.google.android.googlequicksearchbox.TEXT_ASSIST", assist.action)
    }
}
