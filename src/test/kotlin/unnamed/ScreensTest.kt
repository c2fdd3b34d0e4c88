/*
 * Drives the launcher's shared screen list through user actions on a Robolectric home activity. It
 * covers home, all apps, search, hide apps, favourites editing, the whitelist, the widget picker,
 * info cards and secret search commands. start installs three apps out of label order and waits
 * for the model to load them, so the sorting can be seen. rows, labels and texts read what the
 * shared adapter and the view tree show. Actions use the same entry points as the UI: the search
 * view's query, row clicks, back presses, and the screen manager's fab and long-press handlers.
 * Most checks wait with await or settle, because the list updates asynchronously.
 */
package unnamed

import android.app.SearchManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import dralalio.launcher.TestLauncher.await
import dralalio.launcher.TestLauncher.modelIdle
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.scrollbar.SectionIndexer
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.weather.WeatherProvider
import java.time.Duration
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Set by start, or directly by a test; all view lookups go through this activity.
     */
    private lateinit var home: HomeActivity
    /**
     * Getters rather than stored values, so each access reads the current component.
     */
    private val model get() = TestLauncher.component()
    private val screens get() = model.homeScreen
    private val app get() = TestLauncher.app

    private fun start() {
        TestLauncher.acceptedTerms()
        // Installed as Beta, Alpha, Zeta so that a label-sorted list differs from install order.
        TestLauncher.installApp("beta.app", "Beta")
        TestLauncher.installApp("alpha.app", "Alpha")
        TestLauncher.installApp("zeta.app", "Zeta")
        home = TestLauncher.startHome().get()
        // Waits until all three apps are in the save system and the model is idle before the first
        // layout.
        await { model.saveSystem.getAppItemInfos().size >= 3 && modelIdle() }
        layout()
    }

    private fun layout() = TestLauncher.layout(home)

    private fun rows(): List<BaseHSI> = screens.getAdapter().items

    /**
     * Package names of app rows only; clock, spacer and other row types are left out.
     */
    private fun labels(): List<String> = rows().filterIsInstance<InfoHsi>().map { it.itemInfo.packageUser.packageName }

    /** Taps a row of the shared list as the user does. */
    private fun clickRow(index: Int) {
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        // Scrolling and layout come first, so the row gets a view holder when it fits the window.
        list.scrollToPosition(index)
        layout()
        val adapter = screens.getAdapter()
        val holder = list.findViewHolderForAdapterPosition(index)
        if (holder != null) {
            holder.itemView.performClick()
        } else {
            // Row outside the laid-out window: the tap goes to the row itself, as the adapter's click listener does.
            val offScreen = adapter.createViewHolder(list, adapter.getItemViewType(index)).also { adapter.bindViewHolder(it, index) }
            rows()[index].onClick(offScreen, offScreen.itemView)
        }
        TestLauncher.idle()
    }

    /**
     * Depth-first walk that collects the text of every visible TextView; children are visited
     * whatever the parent's visibility.
     */
    private fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view is TextView && view.visibility == View.VISIBLE) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    private fun searchView() = home.findViewById<SearchView>(R.id.toolbar_search_view)

    /** Search opened as the user does: a swipe up on home, then a touch on all apps' search field; the toolbar slides in. */
    private fun openSearch() {
        // Returns early when screen 5 is already current, so repeated calls do nothing.
        if (screens.currentScreenId == 5) return
        TestLauncher.openSearch(home)
        assertEquals(5, screens.currentScreenId)
        assertTrue(model.tasks.isSearchActive())
        assertFalse(searchView().isIconified)
    }

    /** Home list shows clock and favourites; tapping an app row starts it and logs it as recent for search. */
    @Test
    fun homeRowOpensAppAndLogsLaunch() {
        start()
        assertEquals(0, screens.currentScreenId)
        val beta = model.saveSystem.getAppItemInfos().first { it.packageUser.packageName == "beta.app" }
        // Makes beta the only favourite, so home shows exactly one app row.
        model.feedManager.favoritesFeed.setItems(listOf(beta))
        await { rows().any { it is InfoHsi } }
        assertTrue(rows().any { it is ClockItem })
        assertEquals(listOf("beta.app"), labels())
        val index = rows().indexOfFirst { it is InfoHsi }
        val info = (rows()[index] as InfoHsi).itemInfo
        clickRow(index)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(info.packageUser.packageName, started.component!!.packageName)

        openSearch()
        // The empty query is also given to the search screen directly, so its result rows are
        // rebuilt.
        searchView().setQuery("", false)
        (screens.getCurrentScreen() as SearchScreen).updateQuery("")
        // The only row with sectionFlag 3 must be the app launched above.
        await { rows().any { it is SearchHsi && it.sectionFlag == 3 } }
        assertEquals(listOf(info), rows().filter { it is SearchHsi && it.sectionFlag == 3 }.map { (it as InfoHsi).itemInfo })
    }

    /** A swipe up on home opens all apps: spacer, then every app once in order; letter sections and settings go to the scrollbar.
     *  Back returns home, where the next swipe up opens all apps again. */
    @Test
    fun swipeUpOpensAllAppsSortedWithSections() {
        start()
        TestLauncher.swipeUp(home)
        await { labels().size == 3 }
        assertEquals(1, screens.currentScreenId)
        // Row 0 is the clock-base spacer that comes before any app.
        assertTrue(rows()[0] is ClockBaseItem)
        assertEquals(listOf("alpha.app", "beta.app", "zeta.app"), labels())
        val sections = model.scrollbar.getSectionsData().value!!.map { it.section }
        // Sections A, B and Z come from the sorted labels; the last section must be the
        // scrollbar's settings section.
        assertEquals(listOf("A", "B", "Z"), sections.dropLast(1).map { it.name.toString() })
        assertEquals(model.scrollbar.getSettingsSection(), sections.last())

        // Back home; once the pull has sprung back, a second swipe up opens all apps again.
        home.onBackPressed()
        TestLauncher.idle()
        assertEquals(0, screens.currentScreenId)
        // Two seconds give the overscroll pull time to spring back to 0 before the second swipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0f, home.findViewById<ScrollbarView>(R.id.scroll_view).overscroll)
        TestLauncher.swipeUp(home)
        assertEquals(1, screens.currentScreenId)
    }

    /** Search: typed text filters by label (one char = prefix), no match gives the web-search row; submit opens it. */
    @Test
    fun searchFiltersAppsAndFallsBackToWebSearch() {
        start()
        openSearch()
        // "et" matches Beta and Zeta anywhere in the label, while the single letter "a" below
        // matches only labels starting with it, so Alpha alone.
        searchView().setQuery("et", false)
        await { rows().any { it is SearchHsi } }
        assertEquals(listOf("beta.app", "zeta.app"), labels())

        searchView().setQuery("a", false)
        await { rows().filterIsInstance<SearchHsi>().size == 1 }
        assertEquals(listOf("alpha.app"), labels())

        // A query that matches no app gives the web-search row; the intent is checked after the
        // second submit.
        searchView().setQuery("zzz", true)
        await { rows().any { it is QueryHsi } }
        searchView().setQuery("zzz", true)
        TestLauncher.idle()
        val web = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_WEB_SEARCH, web.action)
        assertEquals("zzz", web.getStringExtra(SearchManager.QUERY))

        // Back goes from search to all apps (1), and a second back goes home (0).
        home.onBackPressed()
        TestLauncher.idle()
        assertEquals(1, screens.currentScreenId)
        home.onBackPressed()
        TestLauncher.idle()
        assertEquals(0, screens.currentScreenId)
    }

    /** Secret commands submitted in search: toast + delayed pref flip, Pro screen, unknown word is a plain search. */
    @Test
    fun secretCommandsRunTheirBranch() {
        start()
        openSearch()
        searchView().setQuery("/bundlecharacters", true)
        TestLauncher.idle()
        assertTrue(ShadowToast.showedToast("Character bundling disabled"))
        // Right after the command the pref is still true; the flip happens only after the delay,
        // checked at 2.1 s.
        assertTrue(TestLauncher.prefs().getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertFalse(TestLauncher.prefs().getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true))

        openSearch()
        // Cleared so that the next started activity is the one this command starts.
        shadowOf(app).clearNextStartedActivities()
        searchView().setQuery("/pro", true)
        TestLauncher.idle()
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        ShadowToast.reset()
        shadowOf(app).clearNextStartedActivities()
        searchView().setQuery("/nosuchcommand", true)
        TestLauncher.idle()
        // An unknown command shows no toast and starts nothing.
        assertNull(ShadowToast.getLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** Hide apps: a checked app is counted in the title, and done lists it as hidden and drops it from all apps. */
    @Test
    fun hideAppsHidesCheckedApp() {
        start()
        // Screen 10 is opened directly and lists the three apps as selectable rows.
        screens.switchToScreen(10)
        await { rows().filterIsInstance<SelectableItemHsi>().size == 3 }
        val index = rows().indexOfFirst { it is SelectableItemHsi && it.itemInfo.packageUser.packageName == "beta.app" }
        clickRow(index)
        layout()
        // The message is the list of visible texts, so a failure shows what was on screen.
        assertTrue(texts(home.window.decorView).toString(), texts(home.window.decorView).contains("1 of 3 hidden"))

        // The fab ends the selection and moves to screen 2, whose list holds only the hidden app.
        screens.onFabClick()
        await { screens.currentScreenId == 2 && labels().isNotEmpty() }
        assertEquals(listOf("beta.app"), labels())
        screens.switchToScreen(1)
        await { labels().size == 2 }
        assertEquals(listOf("alpha.app", "zeta.app"), labels())
    }

    /** Edit favourites: a dragged row changes the stored favourites order, and home follows it. */
    @Test
    fun editFavouritesReordersHome() {
        start()
        // Favourites are set sorted by package name, so before is alpha, beta, zeta.
        model.feedManager.favoritesFeed.setItems(model.saveSystem.getAppItemInfos().sortedBy { it.packageUser.packageName })
        await { labels().size == 3 }
        val before = model.feedManager.favoritesFeed.items.toList()
        assertEquals(3, before.size)
        screens.onLongPress()
        TestLauncher.idle()
        assertEquals(6, screens.currentScreenId)
        // After the move between adapter positions 1 and 2, the stored order must be before[1],
        // before[0], then the rest: beta, alpha, zeta.
        assertTrue(screens.moveItem(1, 2))
        screens.onMoveFinished()
        val expected = listOf(before[1], before[0]) + before.drop(2)
        assertEquals(expected, model.feedManager.favoritesFeed.items.toList())

        screens.onFabClick()
        await { screens.currentScreenId == 0 }
        // Only the favourites are compared, in the order home shows them.
        val homeApps = rows().filterIsInstance<InfoHsi>().map { it.itemInfo }.filter { it in expected }
        assertEquals(expected, homeApps)
    }

    /** The whitelist screen suggests the music apps, at most 8, before the list of all apps. */
    @Test
    fun whitelistSuggestsAtMostEightMusicApps() {
        // Nine apps declare the music category on an ACTION_MAIN filter, one more than the
        // suggestion limit of eight.
        for (i in 1..9) {
            TestLauncher.installApp("music$i.app", "Music $i")
            shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName("music$i.app", "music$i.app.MainActivity"),
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_APP_MUSIC); addCategory(Intent.CATEGORY_DEFAULT) })
        }
        start()
        await { model.saveSystem.getAppItemInfos().size >= 12 && modelIdle() }
        model.feedManager.favoritesFeed.setItems(emptyList())
        screens.switchToLauncherScreen(WhitelistHSI(model))
        await { rows().filterIsInstance<SelectableItemHsi>().size > 12 }
        val selectable = rows().filterIsInstance<SelectableItemHsi>()
        // With 12 apps, the rows beyond the sorted list are the suggestions: exactly 8, all music
        // apps and placed first.
        assertEquals(8, selectable.size - model.saveSystem.getSortedItemInfos().size)
        assertTrue(selectable.take(8).all { it.itemInfo.packageUser.packageName.startsWith("music") })
    }

    /** Widget picker: one row per installed provider; picking it asks to bind that provider. */
    @Test
    fun widgetPickerListsProvidersAndPicksOne() {
        val provider = ComponentName("com.example.weather", "com.example.weather.Widget")
        // A 100 × 100 provider with a label is registered directly with the widget manager's
        // shadow, without installing an app.
        shadowOf(AppWidgetManager.getInstance(TestLauncher.app)).addInstalledProvider(AppWidgetProviderInfo().apply {
            this.provider = provider
            minWidth = 100
            minHeight = 100
            providerInfo = ActivityInfo().apply {
                packageName = provider.packageName
                name = provider.className
                nonLocalizedLabel = "Weather"
                applicationInfo = ApplicationInfo().apply { packageName = provider.packageName }
            }
        })
        start()
        ItemActions.show(model)
        await { rows().any { it is WidgetPreviewHsi } }
        assertEquals(15, screens.currentScreenId)
        val index = rows().indexOfFirst { it is WidgetPreviewHsi }
        assertEquals(1, rows().count { it is WidgetPreviewHsi })
        clickRow(index)
        // The bind request may be started from the application or from the activity, so both are
        // read.
        val bind = shadowOf(app).nextStartedActivity ?: shadowOf(home).nextStartedActivity
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.action)
        assertEquals(provider, bind.getParcelableExtra<ComponentName>(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER))
    }

    /** Info cards (via /infotest): each card's button opens the dialog its type names. */
    @Test
    fun infoCardsOpenTheirDialogs() {
        start()
        openSearch()
        searchView().setQuery("/infotest", true)
        await { screens.currentScreenId == 13 }
        // Each info type is paired with the dialog title its button should show.
        for ((card, title) in listOf(5 to R.string.dialog_no_favorites_title,
                2 to R.string.notification_dots_enable_title_short, 9 to R.string.changelog_widgets_title)) {
            val index = rows().indexOfFirst { it is InfoScreenItem && it.infoType == card }
            clickRow(index)
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue("card $card", dialog != null && dialog.isShowing)
            assertTrue("card $card", texts(dialog.window!!.decorView).contains(app.getString(title)))
            dialog.dismiss()
        }
    }

    /** Submits a secret command in search (opened first if needed); true when it ran (its light-bulb toast). */
    private fun command(text: String): Boolean {
        if (screens.currentScreenId != 5) openSearch()
        ShadowToast.reset()
        searchView().setQuery(text, true)
        TestLauncher.idle()
        return ShadowToast.showedToast("\uD83D\uDCA1")
    }

    /**
     * Null when no dialog is showing or the dialog has no dialog_title view.
     */
    private fun dialogTitle(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.dialog_title)?.text?.toString()

    /** Secret commands (case and spaces ignored) that open debug dialogs, all apps with its toolbar, the terms overlay. */
    @Test
    fun secretCommandsOpenDialogsAndScreens() {
        start()
        // A notification listener service is created and connected before the commands run.
        Robolectric.buildService(NotificationListener::class.java).create().get().onListenerConnected()
        // "/Dump Usage" shows that upper case and spaces in a command are ignored.
        for ((text, title) in listOf("/notifications" to R.string.dialog_notif_log_title,
                "/Dump Usage" to R.string.dialog_debug_dump_usage, "/receipt" to R.string.dialog_debug_order_id)) {
            assertTrue(text, command(text))
            TestLauncher.settle { dialogTitle() == app.getString(title) }
            assertEquals(text, app.getString(title), dialogTitle())
            ShadowDialog.getLatestDialog().dismiss()
        }
        // /demo only has to be recognised; nothing after it is checked.
        assertTrue(command("/demo"))

        assertTrue(command("/ibims1toolbar"))
        val toolbarText = home.findViewById<TextView>(R.id.toolbar_text)
        TestLauncher.settle { screens.currentScreenId == 1 && toolbarText.text.toString() == app.getString(R.string.all_apps) }
        assertEquals(1, screens.currentScreenId)
        assertEquals(app.getString(R.string.all_apps), toolbarText.text.toString())

        assertTrue(command("/onboarding"))
        TestLauncher.settle { home.findViewById<View>(R.id.terms_container) != null }
        assertNotNull(home.findViewById<View>(R.id.terms_container))
    }

    /** Swap-clock pref puts the clock under the widget; secret commands change home and prefs; /2019 without Pro is no command. */
    @Test
    fun secretCommandsChangeHomeAndPrefs() {
        val info = TestLauncher.installWidgetProvider()
        TestLauncher.prefs().edit().putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", true).commit()
        start()
        model.widgetHost.pickWidget(home, info)
        fun homeRows() = screens.getHomeScreen().hsiList
        // With SWAP_CLOCK_WITH_WIDGET true, the widget row comes before the clock, so clockFirst
        // is false.
        TestLauncher.settle { homeRows().any { it is WidgetHsi } }
        val widget = model.feedManager.widgetFeed.feedItem as WidgetItem
        fun clockFirst() = homeRows().indexOfFirst { it is ClockItem } < homeRows().indexOfFirst { it is WidgetHsi }
        assertFalse(clockFirst())

        assertTrue(command("/swapaglance"))
        assertTrue(clockFirst())
        // The command stores false in the swap pref, and the home order follows at once.
        assertFalse(TestLauncher.prefs().getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", true))
        assertTrue(command("/widgetfilled"))
        assertEquals(2, widget.sizeMode)
        assertTrue(command("/widgetdefault"))
        assertEquals(0, widget.sizeMode)
        assertTrue(command("/resize.2.300"))
        // After /resize.2.300 the toolbar height is 64 dp in pixels, for example 96 at density
        // 1.5, and the widget height is 300.
        assertEquals((64 * app.resources.displayMetrics.density).roundToInt(), model.dimensionUnits.getToolbarHeight())
        assertEquals(300, widget.height)
        assertTrue(command("/legacyweather"))
        assertTrue(TestLauncher.prefs().getBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", false))

        // Weather is a Pro feature: the test hands in its own provider with a saved location.
        TestLauncher.prefs().edit().putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 48.1f)
            .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 11.6f).commit()
        val weather = WeatherProvider(model.atAGlanceManager, model)
        ReflectionHelpers.setField(model.atAGlanceManager, "weather", weather)
        assertTrue(weather.hasLocation())
        assertTrue(command("/clearlocation"))
        assertFalse(weather.hasLocation())
        weather.onDestroy()

        // Without Pro, /2019 is not a command, so no toast appears.
        assertFalse(command("/2019"))
    }

    /** All-apps scrollbar: dragging along the letter track shows the letter in the handle and scrolls to its section. */
    @Test
    fun scrollbarDragScrollsToSection() {
        TestLauncher.acceptedTerms()
        // Apps a to z give 26 letter sections plus the settings section: 27, which the settle
        // below waits for.
        for (c in 'a'..'z') TestLauncher.installApp("$c.app", "$c app")
        home = TestLauncher.startHome().get()
        TestLauncher.settle { model.saveSystem.getAppItemInfos().size == 26 && modelIdle() }
        layout()
        TestLauncher.swipeUp(home)
        TestLauncher.settle { labels().size == 26 && model.scrollbar.getSectionsData().value?.size == 27 }
        layout()
        val sections = model.scrollbar.getSectionsData().value!!
        val view = home.findViewById<ScrollbarView>(R.id.scroll_view)
        val handle = home.findViewById<ScrollbarHandle>(R.id.scrollbar_handle)
        val top = model.dimensionUnits.headerHeight.toFloat()
        fun touch(action: Int, i: Int) {
            // Each section gets an equal slice of the track below the header, and i + 0.5 aims at
            // the middle of slice i. For example, with top 100, height 1450 and 27 sections, i = 4
            // gives 100 + 1350 × 4.5 / 27 = 325.
            val y = top + (view.height - top) * (i + 0.5f) / sections.size
            // x lies 4 px inside the right edge; the event is recycled after dispatch.
            MotionEvent.obtain(0, 0, action, view.width - 4f, y, 0).also { view.dispatchTouchEvent(it) }.recycle()
            layout()
        }
        touch(MotionEvent.ACTION_DOWN, 0)
        assertEquals("A", handle.currentSection?.name.toString())
        touch(MotionEvent.ACTION_MOVE, 4)
        assertEquals("E", handle.currentSection?.name.toString())
        assertEquals(View.VISIBLE, handle.visibility)
        val first = (home.findViewById<RecyclerView>(R.id.recycler_view).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        // The drag scrolled the list so that the section's first row, sections[4].index, is the
        // top visible item.
        assertEquals(sections[4].index, first)
        assertEquals("e.app", (rows()[first] as InfoHsi).itemInfo.packageUser.packageName)
        touch(MotionEvent.ACTION_UP, 4)
        // Releasing clears the handle's section and hides the handle.
        assertNull(handle.currentSection)
        assertEquals(View.INVISIBLE, handle.visibility)
    }

    /** Hide-labels pref: home app rows show their icon without a label. */
    @Test
    fun hideLabelsPrefDropsHomeLabels() {
        TestLauncher.prefs().edit().putBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", true).commit()
        start()
        val beta = model.saveSystem.getAppItemInfos().first { it.packageUser.packageName == "beta.app" }
        model.feedManager.favoritesFeed.setItems(listOf(beta))
        TestLauncher.settle { labels() == listOf("beta.app") }
        layout()
        val index = rows().indexOfFirst { it is InfoHsi }
        val row = home.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(index)!!.itemView
        // The label view stays in place with empty text.
        assertEquals("", row.findViewById<TextView>(R.id.header_text_view).text.toString())
    }

    /** Search closed with an empty query (the search view's close button) leaves search for all apps. */
    @Test
    fun closingEmptySearchLeavesSearch() {
        start()
        openSearch()
        searchView().setQuery("", false)
        // The close button with an empty query leaves search entirely and returns to all apps.
        searchView().findViewById<View>(R.id.search_close_btn).performClick()
        TestLauncher.settle { screens.currentScreenId == 1 && !model.tasks.isSearchActive() }
        assertEquals(1, screens.currentScreenId)
        assertFalse(model.tasks.isSearchActive())
    }

    /** Home info cards: none for "default home" (it is); missing access opens its dialog; the changelog card opens its link and stays gone. */
    @Test
    fun homeInfoCardsRunTheirButtons() {
        // A stored changelog version of 156 lets card 14 appear; its button raises the version to
        // 157 and removes the card.
        TestLauncher.prefs().edit().putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 156).commit()
        start()
        fun card(type: Int) = rows().indexOfFirst { it is InfoScreenItem && it.infoType == type }
        TestLauncher.settle { card(1) >= 0 && card(14) >= 0 }
        assertEquals(-1, card(0))
        clickRow(card(1))
        assertEquals(app.getString(R.string.title_missing_notification_access), dialogTitle())
        ShadowDialog.getLatestDialog().dismiss()

        shadowOf(app).clearNextStartedActivities()
        clickRow(card(14))
        val link = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertTrue(link.dataString, link.dataString!!.startsWith("https://blog.example/shortcuts-finally"))
        assertEquals(157, TestLauncher.prefs().getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 0))
        assertEquals(-1, card(14))
    }

    /** A section registered ahead (as all apps registers settings) takes its first item without failing. */
    @Test
    fun sectionRegisteredAheadTakesItsFirstItem() {
        start()
        val alpha = model.saveSystem.getAppItemInfos().first { it.packageUser.packageName == "alpha.app" }
        // Adding a section before any item of it, then an item, must not throw; the test passes
        // when no exception occurs.
        SectionIndexer(model, 1).apply {
            addSection(alpha.section)
            addHsi(InfoHsi(model, alpha))
        }
    }

    /** A forced scrollbar update for another screen than its current one takes that screen. */
    @Test
    fun forcedScrollbarUpdateTakesAnotherScreen() {
        start()
        assertEquals(0, model.scrollbar.currentScreenIndex)
        // Passing true forces the update, so the scrollbar takes index 1 even though home is
        // current.
        model.scrollbar.setCurrentScreen(screens.getAllAppsScreen(), true)
        assertEquals(1, model.scrollbar.currentScreenIndex)
    }
}
