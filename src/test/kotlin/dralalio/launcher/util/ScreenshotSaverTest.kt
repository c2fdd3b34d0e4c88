/*
 * Drives the /screenshot search command end to end. Submitting the command shows a tap-catching
 * overlay, and a tap on it schedules the capture two seconds later. The image lands in the app's
 * external Pictures folder, and a toast names the file and the folder. Native graphics mode gives
 * the capture real pixels to encode.
 */
package dralalio.launcher.util

import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SearchView
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotSaverTest {
    @Test
    fun screenshotCommandSavesPngTwoSecondsAfterTap() {
        TestLauncher.acceptedTerms()
        val home = TestLauncher.startHome().get()
        val component = TestLauncher.component()
        TestLauncher.openSearch(home)
        // Submitting the query runs the command, as pressing enter in the search field would.
        home.findViewById<SearchView>(R.id.toolbar_search_view).setQuery("/screenshot", true)
        TestLauncher.idle()
        // The overlay with id screenshot_listener takes the tap that starts the delay.
        val overlay = home.findViewById<View>(R.id.screenshot_listener)
        overlay.performClick()
        val dir = component.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // Idling 1900 ms and then 200 ms brackets the two-second delay: no file may exist at 1.9
        // s, and one must exist after 2.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertTrue(dir.listFiles().orEmpty().isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        TestLauncher.settle { ShadowToast.getTextOfLatestToast()?.startsWith("created Screenshot_") == true }
        val png = dir.listFiles()!!.single()
        assertTrue(png.name, png.name.startsWith("Screenshot_") && png.name.endsWith(".png"))
        // 0x89 is the first byte of the PNG signature, so this checks the file's content, not only
        // its name.
        assertEquals(0x89.toByte(), png.readBytes()[0])
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" in ${dir.absolutePath}"))
    }
}
