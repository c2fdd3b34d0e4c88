package dralalio.launcher.util

import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import dralalio.launcher.TestLauncher
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

@RunWith(RobolectricTestRunner::class)
class FontManagerTest {
    /** A font file this machine has, offered by a content provider as a picked document. */
    private fun offerFont(name: String, size: Long): Uri {
        val font = File("/usr/share/fonts").walk().first { it.name.endsWith(".ttf") }
        val uri = Uri.parse("content://fonts.test/$name")
        val resolver = shadowOf(TestLauncher.app.contentResolver)
        resolver.setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            setResults(arrayOf(arrayOf<Any>(name, size)))
        })
        resolver.registerInputStream(uri, font.inputStream())
        return uri
    }

    @Test
    fun importedFontIsTheTypefaceRowsUseUntilReset() {
        val fonts = TestLauncher.component().prefsDelegate
        assertSame(Typeface.DEFAULT, CustomTextView(TestLauncher.app).typeface)

        assertTrue(fonts.importFont(offerFont("My.Font.ttf", 1000)))
        assertEquals("My", fonts.fontDisplayName)
        val row = CustomTextView(TestLauncher.app)
        assertNotSame(Typeface.DEFAULT, row.typeface)
        assertSame(fonts.typeface, row.typeface)

        // A file over 64 MB is refused and the font stays.
        val kept = fonts.typeface
        assertFalse(fonts.importFont(offerFont("Huge.ttf", 64_000_001)))
        assertSame(kept, fonts.typeface)

        fonts.resetFont()
        assertFalse(fonts.hasCustomFont)
        assertSame(Typeface.DEFAULT, CustomTextView(TestLauncher.app).typeface)
    }
}
