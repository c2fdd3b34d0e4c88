/*
 * Checks event throttling and opt-in logging of the component's event logger by reading the
 * analytics log tag through Robolectric's ShadowLog.
 */
package unnamed

import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EventLoggerTest {
    /**
     * The event name is taken as the second space-separated word of each logged message.
     */
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.split(" ")[1] }

    /** "open_action" goes out once, not again within 3 minutes; opting in logs "analytics_enabled". */
    @Test
    fun openActionIsThrottledAndOptInLogged() {
        ShadowLog.clear()
        val logger = TestLauncher.component().eventLogger
        // Two calls in a row: the second falls inside the 3-minute window and logs nothing.
        logger.logOpenAction()
        logger.logOpenAction()
        assertEquals(listOf("open_action"), events())

        ShadowLog.clear()
        logger.onAnalyticsToggled(true)
        // A second opt-in while already enabled logs analytics_keep_enabled, not analytics_enabled
        // again.
        logger.onAnalyticsToggled(true)
        assertEquals(listOf("analytics_enabled", "analytics_keep_enabled"), events())
    }
}
