/*
 * Tests the settings screen against the running home. A switch is found by its preference key in
 * the current settings screen and flipped. A drag on the all-apps scrollbar ends on the settings
 * section and opens SettingsActivity, whose FAQ row opens a web page. A switch's listener can
 * refuse a change.
 */
package dralalio.launcher.settings

import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import android.view.MotionEvent
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import dralalio.launcher.ui.WebViewActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Terms are accepted and home started first, so the settings screen exists; the cast fails if
     * the key is not a two-state preference.
     */
    private fun switch(key: String): TwoStatePreference {
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        return TestLauncher.component().getSettingsScreen().adapter.currentScreen[key] as TwoStatePreference
    }

    @Test
    fun switchWritesTheKeyThatTheRunningHomeReads() {
        val googleButton = switch("dralalio.launcher.key.GOOGLE_BUTTON")
        val homeSection = TestLauncher.component().homeScreen.getHomeScreen()
        // The FAB icon is null while the Google button pref is off, which makes the later non-null
        // check meaningful.
        assertNull(homeSection.fabIcon)

        googleButton.checked = true
        // Idling lets the pref write reach the home section already on screen.
        TestLauncher.idle()
        assertTrue(TestLauncher.prefs().getBoolean("dralalio.launcher.key.GOOGLE_BUTTON", false))
        assertNotNull(homeSection.fabIcon)
    }

    /** All apps' scrollbar: a drag down to its last section shows the gear; letting go opens settings. */
    @Test
    fun scrollbarGearOpensSettingsListingTheEntriesThatOpenTheirPages() {
        TestLauncher.acceptedTerms()
        // Six apps whose labels start with a to f, one letter each.
        for (c in 'a'..'f') TestLauncher.installApp("$c.app", "$c app")
        val home = TestLauncher.startHome().get()
        val model = TestLauncher.component()
        TestLauncher.settle { model.saveSystem.getAppItemInfos().size == 6 && TestLauncher.modelIdle() }
        TestLauncher.swipeUp(home)
        // Seven sections are expected: one per letter a to f, plus one more; the drag later has to
        // end on the settings section.
        TestLauncher.settle { model.scrollbar.getSectionsData().value?.size == 7 }
        // A layout pass is needed so that the track has a real width and height for the touch
        // coordinates.
        TestLauncher.layout(home)
        val track = home.findViewById<ScrollbarView>(R.id.scroll_view)
        // Touches 4 px inside the track's right edge; each event is obtained, dispatched and then
        // recycled.
        fun touch(action: Int, y: Float) =
            MotionEvent.obtain(0, 0, action, track.width - 4f, y, 0).also { track.dispatchTouchEvent(it) }.recycle()
        touch(MotionEvent.ACTION_DOWN, track.height / 2f)
        // Dragging to 4 px above the bottom selects the last section, the settings one, before the
        // finger is lifted.
        touch(MotionEvent.ACTION_MOVE, track.height - 4f)
        assertEquals(model.scrollbar.getSettingsSection(), home.findViewById<ScrollbarHandle>(R.id.scrollbar_handle).currentSection)
        touch(MotionEvent.ACTION_UP, track.height - 4f)
        TestLauncher.idle()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        TestLauncher.settingsRow(settings, "FAQ").performClick()
        val page = shadowOf(settings).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals(WebViewActivity.TYPE_FAQ, page.getIntExtra(WebViewActivity.INTENT_EXTRA_TYPE, -1))
    }

    @Test
    fun sesameSwitchRefusesWithoutSesameApp() {
        val sesame = switch("sesame_integration")
        // Returning false refuses the change; with no Sesame app installed, turning the switch on
        // also shows a toast, while turning it off is accepted.
        assertFalse(sesame.checkedChangeListener!!.onCheckedChanged(sesame, null, true))
        assertEquals("Sesame not installed", ShadowToast.getTextOfLatestToast())
        assertTrue(sesame.checkedChangeListener!!.onCheckedChanged(sesame, null, false))
        // Sesame's configuration entry point closes at once.
        assertTrue(Robolectric.buildActivity(dralalio.launcher.sesame.SesameConfigActivity::class.java).setup().get().isFinishing)
    }
}
