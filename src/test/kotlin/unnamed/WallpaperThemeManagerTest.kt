package unnamed

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.appcompat.app.AppCompatDelegate
import dralalio.launcher.TestLauncher
import org.junit.After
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
    /** The night mode is process-wide; later tests start from the default again. */
    @After
    fun resetNightMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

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

    /** A light wallpaper gives dark text; a dark one the dark background (night mode); each publishes its colour scheme. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun wallpaperBrightnessSwitchesTextAndBackgroundModes() {
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        val theme = TestLauncher.component().loadingController
        val wallpapers = WallpaperManager.getInstance(TestLauncher.app)
        fun solid(color: Int) = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

        wallpapers.setBitmap(solid(Color.WHITE))
        theme.checkWallpaperUpdate(true)
        TestLauncher.settle { theme.isDarkText() && theme.getColorSchemeLiveData().value != null }
        assertTrue(theme.isDarkText())
        val light = theme.getColorSchemeLiveData().value

        wallpapers.setBitmap(solid(Color.BLACK))
        theme.checkWallpaperUpdate(true)
        TestLauncher.settle { !theme.isDarkText() && AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES }
        assertFalse(theme.isDarkText())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(theme.getColorSchemeLiveData().value !== light)
    }
}
