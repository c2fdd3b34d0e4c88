/*
 * Tests the font manager, which imports a picked font file, together with the settings entry that
 * starts the pick and the views that take the font. offerFont serves a real TrueType file from the
 * machine through a shadow content resolver, with a name and a size in its cursor, so the import
 * reads it like a picked document. The manager's typeface is checked by identity against app
 * labels on home and against new CustomTextView instances. An oversized or failing file must leave
 * the current font in place and no stray copy behind.
 */
package dralalio.launcher.util

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import android.net.Uri
import android.provider.OpenableColumns
import dralalio.launcher.TestLauncher
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

@RunWith(RobolectricTestRunner::class)
class FontManagerTest {
    /** A font file this machine has, offered by a content provider as a picked document. */
    private fun offerFont(name: String, size: Long): Uri {
        // Needs a .ttf under /usr/share/fonts on the machine running the tests; first throws when
        // there is none.
        val font = File("/usr/share/fonts").walk().first { it.name.endsWith(".ttf") }
        val uri = Uri.parse("content://fonts.test/$name")
        val resolver = shadowOf(TestLauncher.app.contentResolver)
        // The cursor supplies DISPLAY_NAME and SIZE for the uri, the columns a picked document
        // reports.
        resolver.setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            setResults(arrayOf(arrayOf<Any>(name, size)))
        })
        // The stream serves the real font bytes, while the size in the cursor can be set
        // independently.
        resolver.registerInputStream(uri, font.inputStream())
        return uri
    }

    /** The label that all apps (a swipe up on home) shows for Beta, as the home list lays it out. */
    private fun betaLabel(home: HomeActivity): TextView {
        // Screen 0 is home's top screen, and a swipe up from it opens the all-apps list.
        if (TestLauncher.component().homeScreen.currentScreenId == 0) TestLauncher.swipeUp(home)
        var label: TextView? = null
        // Lays home out again on every try until a row header reads Beta, since the list fills
        // asynchronously.
        TestLauncher.await {
            TestLauncher.layout(home)
            val list = home.findViewById<RecyclerView>(R.id.recycler_view)
            label = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.header_text_view) }
                .firstOrNull { it.text.toString() == "Beta" }
            label != null
        }
        return label!!
    }

    /** Settings' font entry picks a font file, shows its name, and home's app labels take it; "Default font" brings the default back. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the platform keeps only labels it can measure
    fun settingsPickAndResetTheFont() {
        TestLauncher.acceptedTerms()
        TestLauncher.installApp("beta.app", "Beta")
        val home = TestLauncher.startHome()
        // Waits until the app list is loaded and the model is idle before any label is read.
        TestLauncher.await { TestLauncher.component().saveSystem.getAppItemInfos().isNotEmpty() && TestLauncher.modelIdle() }
        // Before any pick, the label uses the Typeface.DEFAULT instance itself.
        assertSame(Typeface.DEFAULT, betaLabel(home.get()).typeface)
        val fonts = TestLauncher.component().fontManager
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        TestLauncher.settingsRow(settings, "Font").performClick()
        // The font row starts a pick for result, and the test answers it with a content uri.
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(offerFont("Serif.ttf", 1000)))
        assertTrue(fonts.hasCustomFont)
        // The summary shows the file name without its .ttf extension.
        assertEquals("Serif", TestLauncher.settingsRow(settings, "Font").findViewById<TextView>(android.R.id.summary).text.toString())
        TestLauncher.idle()
        // After idle, home's labels use the new typeface without a restart.
        assertSame(fonts.typeface, betaLabel(home.get()).typeface)

        TestLauncher.settingsRow(settings, "Font").performClick()
        val options = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list)
        // Position 1 in the font dialog's list is the reset to the default font.
        options.performItemClick(null, 1, 1)
        assertFalse(fonts.hasCustomFont)
        TestLauncher.idle()
        assertSame(Typeface.DEFAULT, betaLabel(home.get()).typeface)
    }

    @Test
    fun importedFontIsTheTypefaceRowsUseUntilReset() {
        val fonts = TestLauncher.component().fontManager
        assertSame(Typeface.DEFAULT, CustomTextView(TestLauncher.app).typeface)

        assertTrue(fonts.importFont(offerFont("My.Font.ttf", 1000)))
        // The display name stops at the first dot, so My.Font.ttf gives My.
        assertEquals("My", fonts.fontDisplayName)
        val row = CustomTextView(TestLauncher.app)
        assertNotSame(Typeface.DEFAULT, row.typeface)
        assertSame(fonts.typeface, row.typeface)

        // A file over 64 MB is refused and the font stays.
        val kept = fonts.typeface
        // The refusal rests on the reported size. The cursor says 64,000,001 bytes, while the
        // stream is the same small font as before.
        assertFalse(fonts.importFont(offerFont("Huge.ttf", 64_000_001)))
        assertSame(kept, fonts.typeface)

        fonts.resetFont()
        assertFalse(fonts.hasCustomFont)
        // After the reset, a new view gets Typeface.DEFAULT again.
        assertSame(Typeface.DEFAULT, CustomTextView(TestLauncher.app).typeface)
    }

    /** A picked document that fails while it downloads: settings keeps the default font and no partial copy stays. */
    @Test
    fun pickedFontThatFailsToReadIsRefused() {
        val uri = offerFont("Remote.ttf", 1000)
        var sent = 0
        // Returns 100 zero bytes and then throws, so the import fails partway through the copy.
        shadowOf(TestLauncher.app.contentResolver).registerInputStream(uri, object : InputStream() {
            override fun read(): Int = if (sent++ < 100) 0 else throw IOException("download failed")
        })
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        TestLauncher.settingsRow(settings, "Font").performClick()
        val pick = shadowOf(settings).nextStartedActivityForResult
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertFalse(TestLauncher.component().fontManager.hasCustomFont)
        // No file whose name starts with launcher_font is left in filesDir after the failure.
        assertEquals(listOf<String>(), TestLauncher.app.filesDir.list()!!.filter { it.startsWith("launcher_font") })
    }
}
