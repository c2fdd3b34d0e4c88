/*
 * Pausing the home activity must broadcast a screen variable under the launcher's extension name
 * with the value -1; the test reads the extras of the newest matching broadcast.
 */
package dralalio.launcher.util

import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KustomVariableSenderTest {
    @Test
    fun pausingHomeSendsScreenVariable() {
        TestLauncher.acceptedTerms()
        TestLauncher.startHome().pause()
        // last picks the newest broadcast with this action, so earlier sends during startup cannot
        // satisfy the check.
        val sent = shadowOf(TestLauncher.app).broadcastIntents.last { it.action == "org.kustom.action.SEND_VAR" }
        assertEquals("niagara-launcher", sent.getStringExtra("org.kustom.action.EXT_NAME"))
        assertEquals("screen", sent.getStringExtra("org.kustom.action.VAR_NAME"))
        // The default 99 differs from the expected -1, so a missing extra fails the assertion
        // instead of passing by chance.
        assertEquals(-1, sent.getIntExtra("org.kustom.action.VAR_VALUE", 99))
    }
}
