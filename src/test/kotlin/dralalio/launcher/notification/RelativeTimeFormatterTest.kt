/*
 * Checks RelativeTimeFormatter's short labels for past and future times, and when its cached text
 * must be recomputed.
 */
package dralalio.launcher.notification

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelativeTimeFormatterTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun previewTimeIsShortAndRelative() {
        val now = System.currentTimeMillis()
        // 10 s ago is under a minute and reads "now".
        assertEquals("now", RelativeTimeFormatter(context, now - 10_000L).getText())
        // Each offset is one second past its boundary, so time spent during the test cannot pull
        // it below.
        assertEquals("5m", RelativeTimeFormatter(context, now - 5 * 60_000L - 1_000L).getText())
        assertEquals("2h", RelativeTimeFormatter(context, now - 2 * 3_600_000L - 1_000L).getText())
        // 5 min 30 s ahead reads "in 5m"; the part below a minute is dropped.
        assertEquals("in 5m", RelativeTimeFormatter(context, now + 5 * 60_000L + 30_000L).getText())
    }

    @Test
    fun cachedTextGoesStaleWhenTheNextUnitIsReached() {
        // 150 s ago reads "2m".
        val formatter = RelativeTimeFormatter(context, System.currentTimeMillis() - 150_000L)
        assertEquals("2m", formatter.getText())
        val now = System.currentTimeMillis()
        // The label would turn into "3m" at 180 s; now is about 150 s after the post time, while
        // now + 31 s is about 181 s, past that point.
        assertFalse(formatter.needsUpdate(now))
        assertTrue(formatter.needsUpdate(now + 31_000L))
    }
}
