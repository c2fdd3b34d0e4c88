/*
 * Tests a page activity that chooses its content from an int extra. Types 1 to 5 each set a title
 * and load HTML from the app's strings into a WebView. The up item finishes the activity, and an
 * unknown or absent type finishes it during start.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.view.MenuItem
import android.webkit.WebView
import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * Builds the activity and runs setup. A null type leaves the extra out entirely, which is a
     * different case from an unknown value.
     */
    private fun start(type: Int?) = Robolectric.buildActivity(WebViewActivity::class.java,
        Intent(TestLauncher.app, WebViewActivity::class.java).apply {
            if (type != null) putExtra(WebViewActivity.INTENT_EXTRA_TYPE, type)
        }).setup()

    @Test
    fun eachTypeShowsItsTitledPageFromTheAppsOwnStrings() {
        val titles = mapOf(1 to "Privacy policy", 2 to "Terms of service", 3 to "FAQ", 4 to "Tips", 5 to "Licenses")
        for ((type, title) in titles) {
            val activity = start(type).get()
            assertEquals(title, activity.title.toString())
            // The WebView is the first child of the content view.
            val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            // lastLoadData holds what the activity passed to loadData.
            val data = shadowOf(webView).lastLoadData
            assertEquals("text/html", data.mimeType)
            // Each page starts with its title as an h2 heading.
            assertTrue("page for type $type", data.data.startsWith("<html><body><h2>$title"))
        }
    }

    @Test
    fun upClosesThePage() {
        val activity = start(WebViewActivity.TYPE_FAQ).get()
        // android.R.id.home is the id of the action bar's up item.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home) as MenuItem)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownOrMissingTypeCloses() {
        // Both cases finish during setup, so no page is kept on screen.
        assertTrue(start(99).get().isFinishing)
        assertTrue(start(null).get().isFinishing)
    }
}
