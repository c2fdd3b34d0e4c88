package unnamed

import android.content.Intent
import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
}
