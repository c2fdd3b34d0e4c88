/*
 * Robolectric tests that drive the launcher's home and settings activities through TestLauncher
 * and check what reaches the platform: the started intent, WallpaperManager's recorded commands,
 * the clock's text colour and a saved preference. Each test calls TestLauncher.acceptedTerms first
 * and then starts home, so the settings and wallpaper steps run against a live home activity. Work
 * that finishes later is awaited with TestLauncher.idle or TestLauncher.settle before the
 * assertions run.
 */
package unnamed

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import dralalio.launcher.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class WallpaperThemeManagerTest {
    /** Settings' wallpaper entry closes settings, and home opens the wallpaper picker. */
    @Test
    fun wallpaperEntryOpensPicker() {
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        TestLauncher.settingsRow(settings, "Wallpapers").performClick()
        TestLauncher.idle()
        // The wallpaper entry finishes settings as well as starting the picker.
        assertTrue(settings.isFinishing)
        val started = shadowOf(TestLauncher.app).nextStartedActivity
        // The picker may be started bare or wrapped in a chooser, so EXTRA_INTENT is unwrapped and
        // either form passes as long as the inner action is ACTION_SET_WALLPAPER.
        val target = if (started.action == Intent.ACTION_CHOOSER)
            started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else started
        assertEquals(Intent.ACTION_SET_WALLPAPER, target.action)
    }

    /** A tap on home's empty space, below its rows, goes to the wallpaper at the tap's place. */
    @Test
    fun tapOnEmptyHomeGoesToTheWallpaper() {
        TestLauncher.acceptedTerms()
        val home = TestLauncher.startHome().get()
        TestLauncher.layout(home)
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        // This point is 10 px above the list's bottom edge, and the next assertion shows that no
        // row covers it, so the tap lands on empty space.
        val y = list.height - 10f
        assertNull(list.findChildViewUnder(100f, y))
        val down = SystemClock.uptimeMillis()
        // Both events share downTime down, and the up comes 50 ms later, which makes one short tap
        // at a single point.
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to down, MotionEvent.ACTION_UP to down + 50)) {
            // Each event goes through dispatchTouchEvent and is recycled straight after, because
            // MotionEvent.obtain draws from a shared pool.
            MotionEvent.obtain(down, time, action, 100f, y, 0).also { list.dispatchTouchEvent(it) }.recycle()
        }
        TestLauncher.idle()
        // single() also fails if the tap sent no wallpaper command or more than one.
        val tap = shadowOf(WallpaperManager.getInstance(TestLauncher.app)).wallpaperCommandRecords.single()
        assertEquals(WallpaperManager.COMMAND_TAP, tap.action)
        // The command carries the tap's coordinates as ints, so x is 100 and y is the float y
        // truncated.
        assertEquals(listOf(100, y.toInt()), listOf(tap.x, tap.y))
    }

    /** Settings' "Text on wallpaper": Dark text, then Light text, colours home's rows once home is recreated. */
    @Test
    fun textOnWallpaperChoiceColoursHomeRows() {
        TestLauncher.acceptedTerms()
        val home = TestLauncher.startHome()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Opens the Text on wallpaper dialog, clicks the row at index option, runs queued work,
        // lays home out again and returns the clock's text colour, so each call reads the colour
        // that follows that choice.
        fun choose(option: Int): Int {
            TestLauncher.settingsRow(settings, "Text on wallpaper").performClick()
            ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list).performItemClick(null, option, 0)
            TestLauncher.idle()
            TestLauncher.layout(home.get())
            return home.get().findViewById<TextView>(R.id.clock).currentTextColor
        }
        assertEquals(0xDE000000.toInt(), choose(2))
        // Choosing option 1 after option 2 checks that the colour switches back, not only that it
        // is set once.
        assertEquals(Color.WHITE, choose(1))
    }

    /** A light wallpaper gives dark text and publishes its colour scheme, which the rows observe. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun lightWallpaperSwitchesToDarkText() {
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        val theme = TestLauncher.component().wallpaperThemeManager
        // Home starts with light text, so the later true shows that the white wallpaper caused the
        // switch.
        assertFalse(theme.isDarkText())
        val white = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        WallpaperManager.getInstance(TestLauncher.app).setBitmap(white)
        theme.checkWallpaperUpdate(true)
        // Both conditions are awaited together, since dark text and the published colour scheme
        // may not arrive at the same moment.
        TestLauncher.settle { theme.isDarkText() && theme.getColorSchemeLiveData().value != null }
        assertTrue(theme.isDarkText())
        // The result is also written to preferences, not only held in the manager.
        assertTrue(TestLauncher.prefs().getBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", false))
    }
}
