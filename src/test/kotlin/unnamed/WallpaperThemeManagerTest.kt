package unnamed

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class WallpaperThemeManagerTest {
    /** Home action 17 (wallpaper options) opens the wallpaper picker. */
    @Test
    fun wallpaperActionOpensPicker() {
        TestLauncher.acceptedTerms()
        val home = TestLauncher.startHome().get()
        home.handleAction(17, null)
        val started = shadowOf(TestLauncher.app).nextStartedActivity
        val target = if (started.action == Intent.ACTION_CHOOSER)
            started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else started
        assertEquals(Intent.ACTION_SET_WALLPAPER, target.action)
    }

    /** A light wallpaper gives dark text and publishes its colour scheme, which the rows observe. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun lightWallpaperSwitchesToDarkText() {
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        val theme = TestLauncher.component().loadingController
        assertFalse(theme.isDarkText())
        val white = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        WallpaperManager.getInstance(TestLauncher.app).setBitmap(white)
        theme.checkWallpaperUpdate(true)
        TestLauncher.settle { theme.isDarkText() && theme.getColorSchemeLiveData().value != null }
        assertTrue(theme.isDarkText())
        assertTrue(TestLauncher.prefs().getBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", false))
    }
}
