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
    fun sesameSwitchRefusesWithoutSesameApp() {
        val sesame = switch("sesame_integration")
        assertFalse(sesame.checkedChangeListener!!.onCheckedChanged(sesame, null, true))
        assertEquals("Sesame not installed", ShadowToast.getTextOfLatestToast())
        assertTrue(sesame.checkedChangeListener!!.onCheckedChanged(sesame, null, false))
    }
}
