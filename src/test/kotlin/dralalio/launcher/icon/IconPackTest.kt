/*
 * Exercises the launcher's icon-pack handling under Robolectric by installing a pack app whose
 * resources come from in-memory xml text and solid-colour PNGs, then sampling pixels of the icons
 * the launcher stores in its database. PackResources gives each named entry a numeric id that
 * getIdentifier, getXml and openRawResource all share, and StringXmlParser hands the xml text to
 * the launcher's pack parser. installPack registers both with the shadow package manager. Each
 * test starts home, waits in settleRows for every app's row, then changes the pack or a custom
 * icon. It waits in settleRerender for all rows to be rewritten and compares sampled colours with
 * those in PNGS.
 */
package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.util.Xml
import android.view.View
import android.widget.ListView
import dralalio.launcher.settings.SettingsActivity
import org.robolectric.Robolectric
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.StringReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageManager
import org.xmlpull.v1.XmlPullParser
import unnamed.AppEntity
import unnamed.AppItemInfo
import unnamed.IconSearchResult
import unnamed.SearchCustomIconsScreen
import unnamed.SelectCustomIconScreen

/**
 * CLOCK has an appfilter entry and MAIL does not, so the two apps are drawn by different paths
 * when the pack is on.
 */
const val PACK = "com.example.iconpack"
const val CLOCK = "com.example.clock"
const val MAIL = "com.example.mail"

/** Colour of the pack's drawable for the clock app. */
const val PACK_RED = Color.RED

/**
 * An icon pack app's resources as PackageManager.getResourcesForApplication hands them to the
 * launcher: xml files (appfilter, drawable) and PNG drawables, addressed by name in the pack.
 */
class PackResources(private val xml: Map<String, String>, private val pngs: Map<String, Int>) :
    Resources(TestLauncher.app.assets, TestLauncher.app.resources.displayMetrics, TestLauncher.app.resources.configuration) {
    /**
     * An entry's index in this list plus BASE is its resource id, so xml entries come first, then
     * drawables. With the test maps, "drawable/red_clock" sits at index 2 and gets id BASE + 2.
     */
    private val names = xml.keys.map { "xml/$it" } + pngs.keys.map { "drawable/$it" }

    /**
     * Returns 0 for any package other than PACK or for a type and name not in names, otherwise
     * BASE plus the index. For example, ("appfilter", "xml", PACK) gives BASE.
     */
    override fun getIdentifier(name: String, defType: String?, defPackage: String?): Int =
        if (defPackage != PACK) 0 else names.indexOf("$defType/$name").let { if (it < 0) 0 else BASE + it }

    /**
     * Inverts getIdentifier by dropping the type prefix, so BASE + 2 gives "red_clock". An id
     * outside the list throws NotFoundException.
     */
    override fun getResourceEntryName(resid: Int): String =
        names.getOrNull(resid - BASE)?.substringAfter('/') ?: throw NotFoundException("$resid")

    /**
     * getValue throws if the id names a drawable entry rather than one of the xml texts.
     */
    override fun getXml(id: Int): XmlResourceParser = StringXmlParser(xml.getValue(getResourceEntryName(id)))

    /**
     * Encodes a fresh PNG filled with the drawable's colour, 48x48 normally and 48x96 for names
     * starting with "tall_". A name with no colour in pngs throws NotFoundException.
     */
    override fun openRawResource(id: Int, value: TypedValue): InputStream {
        val bitmap = Bitmap.createBitmap(48, if (getResourceEntryName(id).startsWith("tall_")) 96 else 48, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(pngs[getResourceEntryName(id)] ?: throw NotFoundException("$id"))
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return ByteArrayInputStream(out.toByteArray())
    }

    /**
     * Because ids start at BASE, 0 never names an entry and stays free as the not-found value.
     */
    companion object { const val BASE = 0x7e010000 }
}

/** A compiled-xml parser stand-in reading the pack's xml text. */
class StringXmlParser(text: String, private val p: XmlPullParser = Xml.newPullParser().apply { setInput(StringReader(text)) }) :
    XmlResourceParser, XmlPullParser by p, AttributeSet by Xml.asAttributeSet(p) {
    override fun close() {}
    // Both delegated interfaces declare these attribute getters, so Kotlin requires explicit
    // overrides; each one forwards to the same pull parser p.
    override fun getAttributeCount() = p.attributeCount
    override fun getAttributeName(index: Int): String = p.getAttributeName(index)
    override fun getAttributeValue(index: Int): String = p.getAttributeValue(index)
    override fun getAttributeValue(namespace: String?, name: String?): String? = p.getAttributeValue(namespace, name)
    override fun getPositionDescription(): String = p.positionDescription
    override fun getAttributeNamespace(index: Int): String = p.getAttributeNamespace(index)
}

/** Installs the pack app: launchable, answering an icon-pack action, with the given resources. */
fun installPack(appfilter: String, drawableXml: String, pngs: Map<String, Int>) {
    // The intent filter on the pack's main activity lets the launcher find the pack by that
    // action. The resources are keyed by PACK, so the launcher's request for the pack's resources
    // yields PackResources.
    TestLauncher.installApp(PACK, "Red Pack")
    shadowOf(TestLauncher.app.packageManager).addIntentFilterForActivity(
        ComponentName(PACK, "$PACK.MainActivity"), IntentFilter("org.adw.launcher.THEMES"))
    ShadowPackageManager.resources[PACK] = PackResources(mapOf("appfilter" to appfilter, "drawable" to drawableXml), pngs)
}

/**
 * Sets green_back as the back image and a scale of 0.5, and maps only the clock's main activity to
 * red_clock. MAIL has no item, so the tests expect its own icon drawn over green_back.
 */
const val APPFILTER = """<resources>
  <iconback img1="green_back"/>
  <scale factor="0.5"/>
  <item component="ComponentInfo{$CLOCK/$CLOCK.MainActivity}" drawable="red_clock"/>
</resources>"""

/**
 * Lists red_clock and blue_mail as the pack's browsable icons; the icon picker and search screens
 * in the tests below offer exactly these names.
 */
const val DRAWABLES = """<resources>
  <category title="Tools"/>
  <item drawable="red_clock"/>
  <item drawable="blue_mail"/>
</resources>"""

/**
 * Each drawable name has a distinct colour, so a sampled pixel shows which drawable ended up in
 * the stored icon.
 */
val PNGS = mapOf("red_clock" to PACK_RED, "blue_mail" to Color.BLUE, "green_back" to Color.GREEN)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconPackTest {
    private val app get() = TestLauncher.app

    @Before
    fun setUp() {
        // Terms are accepted and both apps are installed before any test starts home.
        TestLauncher.acceptedTerms()
        TestLauncher.installApp(CLOCK, "Clock")
        TestLauncher.installApp(MAIL, "Mail")
    }

    /** The app's row in the database, read off the main thread as Room requires. */
    private fun entity(pkg: String): AppEntity? {
        var row: AppEntity? = null
        // The query runs on a new thread that is joined before returning, so row is already
        // assigned when it is read.
        Thread { row = TestLauncher.component().database.appDao().getEntities(pkg, 0).firstOrNull() }
            .apply { start(); join() }
        return row
    }

    // A divisor of 2 samples the middle, e.g. (48, 48) in a 96-pixel icon.
    private fun centre(entity: AppEntity?): Int = pixel(entity, 2)

    /** A point on the pack's back image but off the shrunk icon drawn over it. */
    private fun onBack(entity: AppEntity?): Int = pixel(entity, 5)

    /** Waits until every app has its row and the model's background work (which returns home) is done. */
    private fun settleRows() = TestLauncher.await { listOf(CLOCK, MAIL, PACK).all { entity(it) != null } && TestLauncher.modelIdle() }

    /** Waits until every app row has been rewritten since [since], i.e. a full icon re-render ended. */
    private fun settleRerender(since: Long) =
        TestLauncher.settle { listOf(CLOCK, MAIL, PACK).all { (entity(it)?.lastUpdatedTime ?: 0) >= since } }

    // Throws if the row or its icon bytes are null. It samples at (width / divisor, height /
    // divisor). In a 100-pixel icon, divisor 5 gives (20, 20), which lies outside 25..75, the span
    // a centred icon shrunk by 0.5 would cover.
    private fun pixel(entity: AppEntity?, divisor: Int): Int {
        val bytes = entity!!.icon!!
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        return bitmap.getPixel(bitmap.width / divisor, bitmap.height / divisor)
    }

    // Returns the list of the most recently shown dialog, so it must be called right after the
    // dialog it means has opened.
    private fun dialogList(): ListView = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)

    // The item labels in adapter order, as toString renders them.
    private fun items(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    @Test
    fun noPackDialogSearchesTheStore() {
        val home = TestLauncher.startHome().get()
        // No pack is installed in this test, so the positive button is expected to open an
        // ACTION_VIEW intent with the market scheme.
        TestLauncher.component().iconProvider.showIconPackDialog(home, TestLauncher.component())
        TestLauncher.idle()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.dialog_positive).performClick()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("market", started.data!!.scheme)
    }

    @Test
    fun chooseAPackThenNone() {
        installPack(APPFILTER, DRAWABLES, PNGS)
        val home = TestLauncher.startHome().get()
        val vm = TestLauncher.component()
        settleRows()
        // The clock's colour before any pack, kept to check that choosing None restores it.
        val original = centre(entity(CLOCK))

        vm.iconProvider.showIconPackDialog(home, vm)
        TestLauncher.idle()
        var list = dialogList()
        // "None" comes first, then installed packs by label, and the current choice is checked.
        assertEquals(listOf("None", "Red Pack"), items(list))
        assertEquals(0, list.checkedItemPosition)
        // since is read before the click so rows rewritten by this change count. If it were read
        // afterwards, a re-render that had already finished would never satisfy the wait.
        var since = System.currentTimeMillis()
        list.performItemClick(null, 1, 1)
        settleRerender(since)
        assertEquals(PACK, vm.iconManager.getIconPackPackage())
        assertEquals("Red Pack", vm.iconProvider.iconPackLabel)
        assertEquals(PACK_RED, centre(entity(CLOCK)))
        // Mail has no drawable in the pack: its own icon, shrunk by the scale, over the pack's back
        assertEquals(Color.GREEN, onBack(entity(MAIL)))

        vm.iconProvider.showIconPackDialog(home, vm)
        TestLauncher.idle()
        list = dialogList()
        // Reopening the dialog checks position 1 because Red Pack is now the current pack.
        assertEquals(1, list.checkedItemPosition)
        since = System.currentTimeMillis()
        list.performItemClick(null, 0, 0)
        settleRerender(since)
        assertNull(vm.iconManager.getIconPackPackage())
        assertEquals(original, centre(entity(CLOCK)))
        // With no pack, the mail icon no longer sits on the green back, so the sampled point shows
        // some other colour.
        assertNotEquals(Color.GREEN, onBack(entity(MAIL)))
    }

    /** A pack's icon taller than wide keeps its shape: narrowed and centred, clear at the sides. */
    @Test
    fun tallPackIconIsNarrowedNotStretched() {
        // The clock now maps to tall_clock, which PackResources renders 48 wide and 96 tall in
        // PACK_RED.
        installPack(APPFILTER.replace("\"red_clock\"", "\"tall_clock\""), DRAWABLES, PNGS + ("tall_clock" to PACK_RED))
        val home = TestLauncher.startHome().get()
        val vm = TestLauncher.component()
        settleRows()
        vm.iconProvider.showIconPackDialog(home, vm)
        TestLauncher.idle()
        val since = System.currentTimeMillis()
        dialogList().performItemClick(null, 1, 1)
        settleRerender(since)
        assertEquals(PACK_RED, centre(entity(CLOCK)))
        // Divisor 8 samples one eighth of the width. A 1:2 drawable centred in a square of side S
        // at full height spans S/4 to 3S/4, so S/8 falls in the clear margin.
        assertEquals(Color.TRANSPARENT, pixel(entity(CLOCK), 8))
    }

    @Test
    fun removingThePackResetsToNone() {
        installPack(APPFILTER, DRAWABLES, PNGS)
        TestLauncher.startHome()
        val vm = TestLauncher.component()
        settleRows()
        val since = System.currentTimeMillis()
        // Sets the pack directly instead of through the dialog.
        vm.iconManager.setIconPack(vm, PACK, "Red Pack")
        settleRerender(since)

        // The package is deleted and LauncherApps listeners are notified of the removal. The
        // launcher then clears the pack on its own, so the test waits for that.
        shadowOf(app.packageManager).deletePackage(PACK)
        shadowOf(app.getSystemService(android.content.pm.LauncherApps::class.java)).notifyPackageRemoved(PACK)
        TestLauncher.settle { vm.iconManager.getIconPackPackage() == null }
        assertNull(vm.iconManager.getIconPackPackage())
        assertEquals("None", vm.iconProvider.iconPackLabel)
    }

    /** Lays the home list out and clicks its row at [index] on the current screen, as a tap does. */
    private fun clickRow(home: android.app.Activity, index: Int) {
        // The list is scrolled and laid out first, because findViewHolderForAdapterPosition
        // returns null for a row without a view, and the !! would then fail.
        val rv = home.findViewById<RecyclerView>(R.id.recycler_view)
        rv.scrollToPosition(index)
        TestLauncher.layout(home)
        rv.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        TestLauncher.idle()
    }

    // first throws NoSuchElementException until the clock's item is saved, which is why callers
    // settle on it beforehand.
    private fun clockItem(): AppItemInfo = TestLauncher.component().saveSystem.getAppItemInfos()
        .first { it.component.packageName == CLOCK }

    @Test
    fun customIconFromAPackThenReset() {
        installPack(APPFILTER, DRAWABLES, PNGS)
        val home = TestLauncher.startHome().get()
        val vm = TestLauncher.component()
        settleRows()
        TestLauncher.settle { vm.saveSystem.getAppItemInfos().any { it.component.packageName == CLOCK } }
        val original = centre(entity(CLOCK))

        // The clock has no custom icon yet, so this per-item dialog lists only the pack. Picking
        // the pack opens SelectCustomIconScreen, which lists the pack's icons.
        vm.iconProvider.showIconPackDialogForItem(vm, home, clockItem())
        TestLauncher.idle()
        var list = dialogList()
        assertEquals(listOf("Red Pack"), items(list))
        list.performItemClick(null, 0, 0)
        TestLauncher.idle()
        val picker = vm.homeScreen.getCurrentScreen() as SelectCustomIconScreen
        TestLauncher.settle { picker.hsiList.any { it is IconSearchResult } }
        // The adapter position of the blue_mail row, used as the row to tap.
        val mail = picker.hsiList.indexOfFirst { it is IconSearchResult && it.icon.name == "blue_mail" }
        clickRow(home, mail)
        TestLauncher.settle { centre(entity(CLOCK)) == Color.BLUE }
        // Bit 0x40 of the clock row's flags is set after a custom icon is chosen, and the reset
        // below is expected to clear it.
        assertEquals(0x40, entity(CLOCK)!!.flags and 0x40)
        assertEquals(Color.BLUE, centre(entity(CLOCK)))
        // Re-rendering every icon for a pack, as on a pack change or a restart, keeps the custom icon
        var since = System.currentTimeMillis()
        vm.iconManager.setIconPack(vm, PACK, "Red Pack")
        settleRerender(since)
        assertEquals(Color.GREEN, onBack(entity(MAIL)))
        assertEquals(Color.BLUE, centre(entity(CLOCK)))
        since = System.currentTimeMillis()
        // Turning the pack off before the reset makes the clock's colour comparable with original.
        vm.iconManager.setIconPack(vm, null, null)
        settleRerender(since)

        vm.iconProvider.showIconPackDialogForItem(vm, home, clockItem())
        TestLauncher.idle()
        list = dialogList()
        // Now that the clock has a custom icon, "Reset icon" heads the list.
        assertEquals(listOf("Reset icon", "Red Pack"), items(list))
        list.performItemClick(null, 0, 0)
        TestLauncher.settle { entity(CLOCK)!!.flags and 0x40 == 0 }
        assertEquals(0, entity(CLOCK)!!.flags and 0x40)
        assertEquals(original, centre(entity(CLOCK)))
    }

    @Test
    fun searchAPacksIconsAndPickOne() {
        installPack(APPFILTER, DRAWABLES, PNGS)
        val home = TestLauncher.startHome().get()
        val vm = TestLauncher.component()
        settleRows()
        TestLauncher.settle { vm.saveSystem.getAppItemInfos().any { it.component.packageName == CLOCK } }
        // Handing the item and a pack straight to setIconPack opens the picker without going
        // through the dialog.
        vm.iconProvider.setIconPack(clockItem(), IconPackBase(app, PACK))
        val picker = vm.homeScreen.getCurrentScreen() as SelectCustomIconScreen
        TestLauncher.settle { picker.hsiList.any { it is IconSearchResult } }

        picker.openPackPicker()
        val search = vm.homeScreen.getCurrentScreen() as SearchCustomIconsScreen
        // An earlier query's first row shows and caches its icon; the next query's rows take their own.
        search.search("clock")
        TestLauncher.await { search.hsiList.isNotEmpty() }
        TestLauncher.layout(home)
        // Layout binds row 0, which is what puts an icon into the cache at position 0.
        TestLauncher.await { search.getCachedIcon(0) != null }
        assertNotNull(search.getCachedIcon(0))
        search.search("mail")
        TestLauncher.await { search.hsiList.any { (it as IconSearchResult).icon.name == "blue_mail" } }
        val found = search.hsiList.map { (it as IconSearchResult).icon.name }
        // Only blue_mail matches "mail", so row 0 is that icon, and it is the row tapped next.
        assertEquals(listOf("blue_mail"), found)

        clickRow(home, 0)
        TestLauncher.settle { centre(entity(CLOCK)) == Color.BLUE }
        assertEquals(Color.BLUE, centre(entity(CLOCK)))
    }

    @Test
    fun iconSizeSettingSizesTheIcons() {
        // The value is committed before startHome so it is read at start. Value 5 is expected to
        // give 56dp; at density 2 that is 112 pixels.
        TestLauncher.prefs().edit().putInt("dralalio.launcher.key.ICON_SIZE_TYPE", 5).commit()
        TestLauncher.startHome()
        val density = app.resources.displayMetrics.density
        assertEquals((56 * density).toInt(), TestLauncher.component().iconManager.iconSize)

        // Chosen in settings: stored and applied at once.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        TestLauncher.settingsRow(settings, "Icon size").performClick()
        val sizes = dialogList()
        // In the settings list, index 3 is the default. Clicking index 1 must both store 1 and
        // change iconSize to 36dp at once, with no restart.
        assertEquals("Medium (default)", items(sizes)[3])
        sizes.performItemClick(null, 1, 1)
        assertEquals(1, TestLauncher.prefs().getInt("dralalio.launcher.key.ICON_SIZE_TYPE", -1))
        assertEquals((36 * density).toInt(), TestLauncher.component().iconManager.iconSize)
    }
}
