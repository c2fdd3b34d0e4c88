/*
 * Drives the app-details sheet end to end. Each test starts HomeActivity, takes an item from the
 * model or a home row, and asks detailsManager.launchFrom to open details. It then builds
 * DetailsActivity from the intent Robolectric recorded and clicks tiles found by their header
 * text. Effects are read back from the feedManager feeds, the home screen state, the latest
 * dialog, or intents recorded on the shadow application. Most actions also finish the activity.
 * Every wait is a settle on the same condition that is then asserted. A LauncherApps shadow
 * records the system calls Robolectric lacks, and io() moves database reads off the main thread.
 */
package dralalio.launcher.details

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.os.UserHandle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import unnamed.AppEntity
import unnamed.AppItemInfo
import unnamed.BaseHSI
import unnamed.EditHomeScreen
import unnamed.FeedEntity
import unnamed.InfoHsi
import unnamed.SecondaryWidgetPreviewScreen
import unnamed.ShortcutInfo2
import unnamed.WidgetHsi
import unnamed.WidgetResizeAction

@RunWith(RobolectricTestRunner::class)
class DetailsActivityTest {
    @Before
    fun installAndStartHome() {
        TestLauncher.installApp("com.example.notes", "Notes")
        TestLauncher.acceptedTerms()
    }

    private fun open() = TestLauncher.openAppDetails(TestLauncher.startHome().get(), "com.example.notes")

    /** The Notes app's item, once the model has loaded it. */
    private fun notes(): AppItemInfo {
        val apps = TestLauncher.component().saveSystem
        // Waits up to 30 s for the model's load; first throws if Notes is still missing.
        TestLauncher.settle { apps.getAppItemInfos().any { it.packageUser.packageName == "com.example.notes" } }
        return apps.getAppItemInfos().first { it.packageUser.packageName == "com.example.notes" }
    }

    /** Opens the details of [item] as a long press on its home row [hsi] does, once the tiles are shown. */
    private fun openDetails(home: HomeActivity, hsi: BaseHSI, item: DetailsItem): DetailsActivity {
        // The row passed as hsi decides which tiles appear: the same app opened from the hidden
        // screen, the recent feed or a widget row shows different sets.
        TestLauncher.component().detailsManager.launchFrom(home.window.decorView, hsi, item)
        TestLauncher.idle()
        val intent = shadowOf(home).nextStartedActivity
        val activity = Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().get()
        // Tiles are bound after setup, so the wait lasts until the list has laid out at least one
        // row.
        TestLauncher.settle { activity.findViewById<RecyclerView>(R.id.recycler_view).childCount > 0 }
        return activity
    }

    private fun tiles(activity: DetailsActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Only attached rows are read. mapNotNull drops rows without a header view, such as the
        // expand row.
        return (0 until list.childCount).mapNotNull {
            list.getChildAt(it).findViewById<TextView>(R.id.header_text_view)?.text?.toString()
        }
    }

    /**
     * Matches on the resolved string of the resource; first throws when no tile carries it.
     */
    private fun tile(activity: DetailsActivity, header: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val text = activity.getString(header)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.header_text_view)?.text?.toString() == text }
    }

    private fun strings(activity: Activity, vararg ids: Int) = ids.map { activity.getString(it) }

    @Test
    fun appDetailsShowTitleIconAndTilesInActionOrder() {
        val controller = open()
        assertEquals(DetailsActivity::class.java.name, controller.intent.component!!.className)
        val activity = controller.get()
        val item = TestLauncher.component().saveSystem.getAppItemInfos().first { it.packageUser.packageName == "com.example.notes" }
        assertEquals(item.label.toString(), activity.findViewById<TextView>(R.id.header_text_view).text.toString())
        // A non-null drawable shows that an icon was set.
        assertNotNull(activity.findViewById<ImageView>(R.id.icon_image_view).drawable)
        // APP_FAV_ADD 5, ITEM_RENAME 11, ITEM_EDIT_ICON 12, APP_BLACKLIST 14, APP_UNINSTALL 17, sorted by id
        val expected = listOf(R.string.app_options_favorite, R.string.app_options_rename,
            R.string.app_options_edit_icon, R.string.app_options_blacklist_add, R.string.uninstall_drop_target_label)
        assertEquals(expected.map { activity.getString(it) }, tiles(activity))
    }

    /** Records the system app-details and shortcut-pin requests, which Robolectric's LauncherApps does not support. */
    @Implements(LauncherApps::class)
    class RecordingLauncherApps : ShadowLauncherApps() {
        /**
         * Companion fields are static and keep their values across tests, so each test using them
         * resets them to null first.
         */
        companion object {
            var detailsOpened: ComponentName? = null
            var pinned: List<Any>? = null
        }

        @Implementation
        override fun startAppDetailsActivity(component: ComponentName?, user: UserHandle?, sourceBounds: Rect?, opts: Bundle?) {
            // The component is stored and no screen is opened.
            detailsOpened = component
        }

        /** Nothing is pinned yet (Robolectric answers no query for pinned shortcuts). */
        @Implementation
        override fun getShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<android.content.pm.ShortcutInfo> =
            try { super.getShortcuts(query, user)!! } catch (e: UnsupportedOperationException) { emptyList() }

        @Implementation
        override fun pinShortcuts(packageName: String, shortcutIds: List<String>, user: UserHandle) {
            // The three arguments are kept as one list, so a single assertEquals checks them all.
            pinned = listOf(packageName, shortcutIds, user)
        }
    }

    @Test
    @Config(shadows = [RecordingLauncherApps::class])
    fun infoButtonOpensSystemAppDetails() {
        RecordingLauncherApps.detailsOpened = null
        val activity = open().get()
        activity.findViewById<View>(R.id.info_button).performClick()
        // The expected class is installApp's default activity name for Notes.
        assertEquals(ComponentName("com.example.notes", "com.example.notes.MainActivity"), RecordingLauncherApps.detailsOpened)
    }

    /** Added as a ninth favourite, past the eight that home recommends: the too-many-favourites dialog says so. */
    @Test
    fun favouriteTilesAddAndRemoveTheAppAndClose() {
        // Eight more apps plus Notes make the nine the settle below waits for.
        for (c in 'a'..'h') TestLauncher.installApp("com.example.$c", "$c app")
        val home = TestLauncher.startHome().get()
        val item = notes()
        val favourites = TestLauncher.component().feedManager.favoritesFeed
        TestLauncher.settle { TestLauncher.component().saveSystem.getAppItemInfos().size == 9 }
        // The favourites hold the eight other apps, so adding Notes makes it the ninth.
        favourites.setItems(TestLauncher.component().saveSystem.getAppItemInfos().filter { it != item })
        val adding = openDetails(home, InfoHsi(TestLauncher.component(), item), item)
        tile(adding, R.string.app_options_favorite).performClick()
        TestLauncher.settle { favourites.contains(item) && adding.isFinishing }
        assertTrue(favourites.contains(item))
        assertTrue(adding.isFinishing)
        val tooMany = ShadowDialog.getLatestDialog()
        assertTrue(tooMany.isShowing)
        // The expected text is the plural for a count of 8, formatted with 8.
        assertEquals(home.resources.getQuantityString(R.plurals.add_favorites_recommendation_count, 8, 8),
            tooMany.findViewById<TextView>(R.id.dialog_message).text.toString())
        tooMany.dismiss()

        // Opened again from the home screen (screen 0), the favourite offers removal instead.
        val removing = openDetails(home, InfoHsi(TestLauncher.component(), item), item)
        assertEquals(strings(removing, R.string.app_options_remove_from_favorites, R.string.app_options_rename,
            R.string.app_options_edit_icon, R.string.app_options_blacklist_add, R.string.uninstall_drop_target_label),
            tiles(removing))
        tile(removing, R.string.app_options_remove_from_favorites).performClick()
        TestLauncher.settle { !favourites.contains(item) && removing.isFinishing }
        assertFalse(favourites.contains(item))
        assertTrue(removing.isFinishing)
    }

    @Test
    fun hideTileHidesTheAppAndUnhideShowsItAgain() {
        val home = TestLauncher.startHome().get()
        val item = notes()
        val hidden = TestLauncher.component().feedManager.hiddenFeed
        val hiding = openDetails(home, InfoHsi(TestLauncher.component(), item), item)
        tile(hiding, R.string.app_options_blacklist_add).performClick()
        TestLauncher.settle { hidden.contains(item) && hiding.isFinishing }
        assertTrue(hidden.contains(item))
        assertTrue(hiding.isFinishing)

        // A long press on its row in the hidden-apps screen (2) offers Unhide and the favourite-add variant.
        val screens = TestLauncher.component().homeScreen
        // Row lookups read the adapter of the screen now shown. row() stays null until the hidden
        // screen lists Notes.
        screens.switchToScreenId(2)
        fun row() = screens.getAdapter().items.filterIsInstance<InfoHsi>().firstOrNull { it.itemInfo == item }
        TestLauncher.settle { row() != null }
        // The row from screen 2 is passed as hsi, which makes details offer Unhide first.
        val unhiding = openDetails(home, row()!!, item)
        assertEquals(strings(unhiding, R.string.app_options_blacklist_remove, R.string.app_options_favorite,
            R.string.app_options_rename, R.string.app_options_edit_icon, R.string.uninstall_drop_target_label),
            tiles(unhiding))
        tile(unhiding, R.string.app_options_blacklist_remove).performClick()
        TestLauncher.settle { !hidden.contains(item) && unhiding.isFinishing }
        assertFalse(hidden.contains(item))
        assertTrue(unhiding.isFinishing)

        // Hidden again, the favourite-add variant makes it a favourite and unhides it as well.
        hidden.add(item)
        screens.switchToMainScreen()
        screens.switchToScreenId(2)
        TestLauncher.settle { row() != null }
        val favouring = openDetails(home, row()!!, item)
        tile(favouring, R.string.app_options_favorite).performClick()
        val favourites = TestLauncher.component().feedManager.favoritesFeed
        // All three effects are awaited together, since the single click both favours and unhides.
        TestLauncher.settle { favourites.contains(item) && !hidden.contains(item) && favouring.isFinishing }
        assertTrue(favourites.contains(item))
        assertFalse(hidden.contains(item))
    }

    @Test
    fun systemAppOffersHideWithNoticeButNoUninstall() {
        TestLauncher.installApp("com.example.system", "System")
        // single() throws unless exactly one activity is listed. The system flag is set before
        // home starts, so the model reads the app as a system app.
        TestLauncher.app.getSystemService(LauncherApps::class.java)
            .getActivityList("com.example.system", Process.myUserHandle()).single()
            .applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED or ApplicationInfo.FLAG_SYSTEM
        val home = TestLauncher.startHome().get()
        val model = TestLauncher.component()
        TestLauncher.settle { model.saveSystem.getAppItemInfos().any { it.packageUser.packageName == "com.example.system" } }
        val item = model.saveSystem.getAppItemInfos().first { it.packageUser.packageName == "com.example.system" }
        val activity = openDetails(home, InfoHsi(model, item), item)
        assertEquals(strings(activity, R.string.app_options_favorite, R.string.app_options_rename,
            R.string.app_options_edit_icon, R.string.app_options_blacklist_add), tiles(activity))
        // The hide tile carries the notice in its summary view.
        val notice = tile(activity, R.string.app_options_blacklist_add).findViewById<TextView>(R.id.summary_text_view)
        assertEquals(View.VISIBLE, notice.visibility)
        assertEquals(activity.getString(R.string.uninstall_system_app_text), notice.text.toString())
    }

    @Test
    fun musicSwitchBehindExpandTogglesTheMusicAppAndStaysOpen() {
        val home = TestLauncher.startHome().get()
        val model = TestLauncher.component()
        // Starts behind the Pro check that turns the home media category on.
        ReflectionHelpers.setField(model.homeScreen.getHomeScreen().mediaSection, "mediaCategoryEnabled", true)
        val item = notes()
        val activity = openDetails(home, InfoHsi(model, item), item)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
        // Not a music app yet: the switch waits behind the expand row (the one without a header).
        assertFalse(tiles(activity).contains(activity.getString(R.string.app_options_music)))
        // single() throws unless exactly one row lacks a header.
        rows().single { it.findViewById<TextView>(R.id.header_text_view) == null }.performClick()
        TestLauncher.settle { tiles(activity).contains(activity.getString(R.string.app_options_music)) }
        // Only the first three tiles are compared; the music switch now sits second.
        assertEquals(strings(activity, R.string.app_options_favorite, R.string.app_options_music, R.string.app_options_rename),
            tiles(activity).take(3))

        val music = model.feedManager.popularFeed
        tile(activity, R.string.app_options_music).performClick()
        TestLauncher.settle { music.contains(item) }
        assertTrue(music.contains(item))
        // The same switch reads as checked after the first click and unchecked after the second.
        assertTrue(tile(activity, R.string.app_options_music).findViewById<SwitchCompat>(R.id.compound_button).isChecked)
        tile(activity, R.string.app_options_music).performClick()
        TestLauncher.settle { !music.contains(item) }
        assertFalse(music.contains(item))
        assertFalse(activity.isFinishing)
    }

    /** Starts the launcher again, as after a reboot, with what the earlier start stored. */
    private fun restart(): LauncherComponent {
        // onTerminate then initialize builds a new component from what is stored. Callers use the
        // returned component, not one fetched earlier.
        TestLauncher.app.onTerminate()
        LauncherApplication.initialize(TestLauncher.app)
        return TestLauncher.component()
    }

    @Test
    fun suggestionTilesExcludeARecentAppAndLetItBeSuggestedAgain() {
        // Notes was opened lately, so home shows it in the most-used feed (id 6).
        val model = TestLauncher.component()
        val uid = notes().info.id
        // Opening Notes records a use. Usage is read through io(), since the database is not read
        // on the main thread.
        notes().openView(model, null, null, null)
        TestLauncher.settle { io { model.appUsageTracker.getRecentlyUsedIds() }.isNotEmpty() }
        val home = TestLauncher.startHome().get()
        // The item is taken from the recent feed by uid, so details see the feed's own instance.
        fun recent() = model.feedManager.recentFeed.items.firstOrNull { it.info.id == uid }
        TestLauncher.settle { recent() != null }
        val item = recent()!!
        // In this test allFeed holds the apps excluded from suggestions, as the assertions below
        // check.
        val excluded = model.feedManager.allFeed

        val excluding = openDetails(home, InfoHsi(model, item), item)
        assertEquals(strings(excluding, R.string.app_options_suggestion_remove, R.string.app_options_favorite),
            tiles(excluding).take(2))
        tile(excluding, R.string.app_options_suggestion_remove).performClick()
        TestLauncher.settle { excluded.contains(item) && excluding.isFinishing }
        assertTrue(excluded.contains(item))
        assertTrue(excluding.isFinishing)

        // The same item reopened now offers the add-back variant in first place.
        val including = openDetails(home, InfoHsi(model, item), item)
        assertEquals(strings(including, R.string.app_options_suggestions_add, R.string.app_options_favorite),
            tiles(including).take(2))
        tile(including, R.string.app_options_suggestions_add).performClick()
        TestLauncher.settle { !excluded.contains(item) && including.isFinishing }
        assertFalse(excluded.contains(item))
        assertTrue(including.isFinishing)
    }

    @Test
    fun favouriteWhoseAppIsGoneOffersInstallFromTheStore() {
        val model = TestLauncher.component()
        // Waits for the model's first load before the database is written directly.
        notes()
        // A favourite from an earlier start whose app is no longer installed.
        val user = model.profileHelper.getSerialNumber(Process.myUserHandle())
        val now = System.currentTimeMillis()
        io {
            // Setting the entity's label and a non-empty icon after construction gives the entry
            // something to show.
            model.database.appDao().insertEntity(AppEntity(0, "com.example.gone", "com.example.gone.Main", user, 0, 0, 1,
                now, now, now, 0, 0, 0, 0).apply { icon = byteArrayOf(1); label = "Gone"; normalizedLabel = "GONE" })
            // The uid is assigned on insert, so it is read back to link the feed row to the app
            // row.
            val uid = model.database.appDao().getEntities("com.example.gone", user).single().uid
            model.database.feedStore().insert(FeedEntity(4, 0, uid, 0, 0))
        }
        val restarted = restart()
        fun gone() = restarted.feedManager.favoritesFeed.items.firstOrNull { it.packageUser.packageName == "com.example.gone" }
        // The favourite is awaited in the restarted component, which loads it from the rows
        // written above; isDraggable false marks it as loaded without its app.
        TestLauncher.settle { gone()?.isDraggable == false }
        val item = gone()!!

        val activity = openDetails(TestLauncher.startHome().get(), InfoHsi(restarted, item, 11), item)
        assertEquals(strings(activity, R.string.install_drop_target_label, R.string.app_options_remove_from_favorites),
            tiles(activity))
        tile(activity, R.string.install_drop_target_label).performClick()
        TestLauncher.idle()
        // The start goes through the application context, so it is recorded on the shadow
        // application rather than on the activity.
        val intent = shadowOf(TestLauncher.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The store URI carries the missing package's name as its id.
        assertEquals(Uri.parse("market://details?id=com.example.gone"), intent.data)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun uninstallTileStartsSystemUninstallerAndCloses() {
        val activity = open().get()
        tile(activity, R.string.uninstall_drop_target_label).performClick()
        TestLauncher.idle()
        val intent = shadowOf(TestLauncher.app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, intent.action)
        // A package: URI's scheme-specific part is the package name; the user extra names the
        // current user.
        assertEquals("com.example.notes", intent.data!!.schemeSpecificPart)
        assertEquals(Process.myUserHandle(), intent.getParcelableExtra(Intent.EXTRA_USER))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun editIconTileShowsIconPackDialogAndStaysOpen() {
        val activity = open().get()
        tile(activity, R.string.app_options_edit_icon).performClick()
        TestLauncher.idle()
        // No icon pack is installed: the dialog offers to find one.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.dialog_no_icon_pack_text),
            dialog.findViewById<TextView>(R.id.dialog_message).text.toString())
        // The dialog opens over details, which stay open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun editFavouritesButtonOpensTheEditScreenAndCloses() {
        val activity = open().get()
        val button = activity.findViewById<View>(R.id.button_edit_mode)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        val screens = TestLauncher.component().homeScreen
        // The edit screen and finishing are awaited together, since both follow the one click.
        TestLauncher.settle { screens.getCurrentScreen() is EditHomeScreen && activity.isFinishing }
        assertTrue(screens.getCurrentScreen() is EditHomeScreen)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tapOnScrimClosesDetails() {
        val activity = open().get()
        val scrim = activity.findViewById<View>(R.id.dismiss_view)
        // A down and an up at (5, 5), 50 ms apart, make a tap near the top-left corner of the
        // scrim.
        val t = SystemClock.uptimeMillis()
        scrim.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        scrim.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        TestLauncher.idle()
        assertTrue(activity.isFinishing)
        // assertEquals with false also accepts a nullable value from detailsVisible.
        assertEquals(false, TestLauncher.component().detailsManager.detailsVisible.value)
    }

    /** Drags the tile list by [distance] px (positive: finger moves down) and lets go. */
    private fun drag(list: RecyclerView, distance: Float) {
        // Starts at y 10 in the middle of the list. Ten moves spread the distance evenly over 160
        // ms: 400 gives y 50, 90 and so on up to 410, with the up event at 200 ms.
        val t = SystemClock.uptimeMillis()
        val x = list.width / 2f
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (step in 1..10) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 16L, MotionEvent.ACTION_MOVE, x, 10f + distance * step / 10, 0))
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 10f + distance, 0))
        TestLauncher.idle()
    }

    @Test
    fun draggingTheDialogFarEnoughDismissesIt() {
        val activity = open().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // 40 px does not dismiss and 400 px does, so the threshold lies between them.
        drag(list, 40f)
        assertFalse(activity.isFinishing)
        drag(list, 400f)
        assertTrue(activity.isFinishing)
    }

    /** A provider installed and bound as the widget picker does; home started with the widget on it. */
    private fun homeWithWidget(): Pair<HomeActivity, WidgetHsi> {
        val info = TestLauncher.installWidgetProvider()
        val home = TestLauncher.startHome().get()
        val model = TestLauncher.component()
        // The provider was allowed to bind, so the pick completes without a dialog. row() stays
        // null until home lists the widget.
        model.widgetHost.pickWidget(home, info)
        fun row() = model.homeScreen.getAdapter().items.filterIsInstance<WidgetHsi>().firstOrNull()
        TestLauncher.settle { row() != null }
        return home to row()!!
    }

    @Test
    fun widgetTilesResizeAndRemoveTheHomeWidget() {
        val (home, row) = homeWithWidget()
        val model = TestLauncher.component()
        // The widget item, not an app, is the details item, so only the three widget tiles appear.
        val resizing = openDetails(home, row, row.widgetItem)
        assertEquals(strings(resizing, R.string.app_options_widget_resize, R.string.app_options_widget_replace,
            R.string.app_options_widget_remove), tiles(resizing))
        tile(resizing, R.string.app_options_widget_resize).performClick()
        // Resize mode is shown by home's sub-activity holding a WidgetResizeAction.
        TestLauncher.settle { home.subActivity?.item is WidgetResizeAction && resizing.isFinishing }
        assertTrue(home.subActivity?.item is WidgetResizeAction)
        assertTrue(resizing.isFinishing)
        // Closes the open resize overlay before details are opened again.
        model.overlayQueue.closeRemovable()

        val removing = openDetails(home, row, row.widgetItem)
        tile(removing, R.string.app_options_widget_remove).performClick()
        fun widgetRows() = model.homeScreen.getAdapter().items.filterIsInstance<WidgetHsi>()
        // Removal must clear both the widget feed and home's widget row.
        TestLauncher.settle { model.feedManager.widgetFeed.feedItem == null && widgetRows().isEmpty() && removing.isFinishing }
        assertNull(model.feedManager.widgetFeed.feedItem)
        assertTrue(widgetRows().isEmpty())
        assertTrue(removing.isFinishing)
    }

    @Test
    fun widgetReplaceTileOpensTheWidgetChooser() {
        val (home, row) = homeWithWidget()
        val model = TestLauncher.component()
        val activity = openDetails(home, row, row.widgetItem)
        tile(activity, R.string.app_options_widget_replace).performClick()
        // Replace switches home to the widget preview screen.
        TestLauncher.settle { model.homeScreen.getCurrentScreen() is SecondaryWidgetPreviewScreen && activity.isFinishing }
        assertTrue(model.homeScreen.getCurrentScreen() is SecondaryWidgetPreviewScreen)
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(shadows = [RecordingLauncherApps::class])
    fun shortcutTilesPinASystemShortcutAndUnpinALegacyOne() {
        RecordingLauncherApps.pinned = null
        val launcherApps = TestLauncher.app.getSystemService(LauncherApps::class.java)
        // Without host permission, shortcut queries return nothing.
        shadowOf(launcherApps).setHasShortcutHostPermission(true)
        // The builder takes its package from the context, which is the test application.
        // mPackageName is therefore set to Notes by reflection.
        shadowOf(launcherApps).addDynamicShortcut(android.content.pm.ShortcutInfo.Builder(TestLauncher.app, "s1")
            .setShortLabel("Compose").setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("x:s1")))
            .setActivity(ComponentName("com.example.notes", "com.example.notes.MainActivity")).build()
            .also { ReflectionHelpers.setField(it, "mPackageName", "com.example.notes") })
        val home = TestLauncher.startHome().get()
        val model = TestLauncher.component()
        // Reads all shortcut items on a worker thread and keeps the ShortcutInfo2 ones.
        fun shortcuts() = io { model.shortcutHelper.allItems }.filterIsInstance<ShortcutInfo2>()
        model.tasks.notifyShown(0)
        // Waits until the model has picked up shortcut s1.
        TestLauncher.settle { shortcuts().any { it.shortcutId == "s1" } }

        val system = shortcuts().single { it.shortcutId == "s1" }
        val pinning = openDetails(home, InfoHsi(model, system), system)
        assertEquals(strings(pinning, R.string.app_options_shortcut_add), tiles(pinning))
        tile(pinning, R.string.app_options_shortcut_add).performClick()
        TestLauncher.settle { RecordingLauncherApps.pinned != null && pinning.isFinishing }
        // The shadow recorded the package, the id list and the current user.
        assertEquals(listOf("com.example.notes", listOf("s1"), Process.myUserHandle()), RecordingLauncherApps.pinned)
        assertTrue(pinning.isFinishing)

        // A legacy shortcut the user added is pinned: its details unpin it, which deletes it.
        val data = Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call mum")
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_DIAL, Uri.parse("tel:1")).setPackage("com.example.notes"))
        // The result is fed to the helper directly, with a bare Activity and RESULT_OK; true means
        // the helper accepted it.
        assertTrue(model.shortcutHelper.onActivityResult(Activity(), 5402, Activity.RESULT_OK, data))
        TestLauncher.settle { shortcuts().any { it.type == 1 } }
        // The single item of the type this result created is the one whose details are opened.
        val legacy = shortcuts().single { it.type == 1 }
        val unpinning = openDetails(home, InfoHsi(model, legacy), legacy)
        // The unpin tile comes last in this list.
        assertEquals(unpinning.getString(R.string.app_options_shortcut_remove), tiles(unpinning).last())
        tile(unpinning, R.string.app_options_shortcut_remove).performClick()
        // Unpinning must drop the shortcut both from the helper's list and from saveSystem.
        TestLauncher.settle { shortcuts().none { it.type == 1 } && model.saveSystem.findShortcutInfo(legacy.info.id) == null && unpinning.isFinishing }
        assertTrue(shortcuts().none { it.type == 1 })
        assertNull(model.saveSystem.findShortcutInfo(legacy.info.id))
        assertTrue(unpinning.isFinishing)
    }

    /** Room refuses the main thread; the model's own DB work runs on IO as well. */
    private fun <T> io(block: () -> T): T {
        // The block runs on a new thread, and join() waits for it and makes the result visible
        // here. runCatching carries any exception back, and getOrThrow rethrows it on the caller's
        // thread.
        var result: Result<T>? = null
        Thread { result = runCatching(block) }.apply { start(); join() }
        return result!!.getOrThrow()
    }
}
