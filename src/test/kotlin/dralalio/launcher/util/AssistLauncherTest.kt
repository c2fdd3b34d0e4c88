package dralalio.launcher.util

import android.content.Intent
import android.view.View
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
    fun googleButtonTapOpensSearch() {
        TestLauncher.acceptedTerms()
        val home = TestLauncher.startHome().get()
        while (shadowOf(TestLauncher.app).nextStartedActivity != null) Unit
        home.findViewById<View>(R.id.large_fab).performClick()
        TestLauncher.idle()
        val search = shadowOf(TestLauncher.app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, search.action)
        assertEquals("com.google.android.googlequicksearchbox.SearchActivity", search.component?.className)
    }
}
