package dralalio.launcher.settings

import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import dralalio.launcher.TestLauncher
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
    private fun switch(key: String): TwoStatePreference {
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        return TestLauncher.component().getSettingsScreen().adapter.currentScreen[key] as TwoStatePreference
    }

    @Test
    fun switchWritesTheKeyThatTheRunningHomeReads() {
        val googleButton = switch("dralalio.launcher.key.GOOGLE_BUTTON")
        val homeSection = TestLauncher.component().homeScreen.getHomeScreen()
        assertNull(homeSection.holder)

        googleButton.checked = true
        TestLauncher.idle()
        assertTrue(TestLauncher.prefs().getBoolean("dralalio.launcher.key.GOOGLE_BUTTON", false))
        assertNotNull(homeSection.holder)
    }

    @Test
    fun actionTwoOpensSettingsListingTheEntriesThatOpenTheirPages() {
        TestLauncher.acceptedTerms()
        val home = TestLauncher.startHome().get()
        TestLauncher.component().tasks.postAction(2)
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
        assertFalse(sesame.checkedChangeListener!!.onCheckedChanged(sesame, null, true))
        assertEquals("Sesame not installed", ShadowToast.getTextOfLatestToast())
        assertTrue(sesame.checkedChangeListener!!.onCheckedChanged(sesame, null, false))
        // Sesame's configuration entry point closes at once.
        assertTrue(Robolectric.buildActivity(dralalio.launcher.sesame.SesameConfigActivity::class.java).setup().get().isFinishing)
    }
}
