/*
 * Robolectric tests drive the launcher's home screen through TestLauncher, which starts the
 * activity, seeds preferences and installed apps, and waits for background work with settle and
 * idle. A fresh boot must show a terms overlay. Its accept button opens home and its decline
 * button ends the process. Later boots skip the overlay and show the clock row, the recently used
 * apps and the sub-screen navigation. Each test reads results from views, shared preferences, the
 * component's models and Robolectric shadows, and calls settle or idle after each step that starts
 * asynchronous work.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.launch
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import unnamed.AppItemInfo
import unnamed.InfoHsi

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    /**
     * Walks the view tree depth first and adds every non-blank TextView text to out. A test can
     * then check what a RecyclerView shows without knowing its row layouts. Buttons count too,
     * since Button is a TextView.
     */
    private fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view is TextView && !view.text.isNullOrBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    @Test
    fun firstStart_acceptShowsHomeAndIsRemembered() {
        val activity = TestLauncher.startHome().get()
        val root = activity.findViewById<ViewGroup>(R.id.root_view)
        val accept = root.findViewById<View>(R.id.button_positive)
        // No preference is set beforehand, so the overlay's positive button must exist right after
        // start.
        assertNotNull("terms overlay on a fresh boot", accept)
        accept.performClick()
        // The condition given to settle is the overlay's button having left the tree; the next
        // line asserts it.
        TestLauncher.settle { root.findViewById<View>(R.id.button_positive) == null }
        assertNull(root.findViewById<View>(R.id.button_positive))
        val prefs = TestLauncher.prefs()
        assertTrue(prefs.getBoolean("dralalio.launcher.key.ACCEPTED_TERMS", false))
        // Accepting records both the terms flag and a boot state of 1. They are read with defaults
        // false and 0, so a missing key fails the check.
        assertEquals(1, prefs.getInt("dralalio.launcher.key.BOOT_STATE", 0))
        // Once the terms are accepted, the home list has at least one row.
        assertTrue(activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount > 0)
    }

    @Test
    fun firstStart_declineEndsTheApp() {
        val activity = TestLauncher.startHome().get()
        activity.findViewById<View>(R.id.button_negative).performClick()
        // ShadowProcess records the kill of the own pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // The terms flag stays unset, so the next start would show the overlay again.
        assertFalse(TestLauncher.prefs().getBoolean("dralalio.launcher.key.ACCEPTED_TERMS", false))
    }

    @Test
    fun laterStart_showsClockRowWithTimeAndDate() {
        // Marks the terms as accepted before start, so home takes the later-start path.
        TestLauncher.acceptedTerms()
        val activity = TestLauncher.startHome().get()
        TestLauncher.settle()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)
        assertNull(activity.findViewById<View>(R.id.button_positive))
        // Home must draw over the wallpaper, so its window flags must include FLAG_SHOW_WALLPAPER.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER != 0)
        // Identity check: the activity's list uses the very adapter that the component's
        // homeScreen returns.
        assertTrue(recycler.adapter === TestLauncher.component().homeScreen.getAdapter())
        val clock = TestLauncher.component().clockModel
        val shown = texts(recycler)
        // The message argument prints all collected texts when the clock's current time text is
        // missing.
        assertTrue(shown.toString(), shown.contains(clock.getTimeText().toString()))
        assertTrue(shown.toString(), shown.contains(clock.getDateText().toString()))
    }

    /** While home shows the clock it listens for time ticks; once the app ends, the clock stops listening. */
    @Test
    fun clockStopsListeningWhenTheAppEnds() {
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        // True while any receiver registered on the application listens for ACTION_TIME_TICK.
        fun ticking() = shadowOf(TestLauncher.app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_TIME_TICK) }
        assertTrue(ticking())
        // Calls the application's onTerminate directly; the clock's tick receiver must be gone
        // afterwards.
        TestLauncher.app.onTerminate()
        assertFalse(ticking())
    }

    /** Home left and returned to: work launched on its scope afterwards still runs. */
    @Test
    fun homeRunsItsWorkAfterLeavingAndReturning() {
        TestLauncher.acceptedTerms()
        val home = TestLauncher.startHome()
        // Runs the activity through the lifecycle out to stopped and back to resumed before
        // launching work.
        home.pause().stop().restart().resume()
        var ran = false
        // HomeActivity serves as the coroutine scope. The block must still run after the restart
        // once idle lets queued work run.
        home.get().launch { ran = true }
        TestLauncher.idle()
        assertTrue(ran)
    }

    @Test
    fun laterStart_showsTheRecentlyUsedAppsAsMostUsed() {
        TestLauncher.installApp("com.example.mail", "Mail")
        TestLauncher.installApp("com.example.maps", "Maps")
        TestLauncher.acceptedTerms()
        val model = TestLauncher.component()
        // Apps reach saveSystem asynchronously, so the wait ends once both installed apps are
        // listed.
        TestLauncher.settle { model.saveSystem.getAppItemInfos().size == 2 }
        val maps = model.saveSystem.getAppItemInfos().first { it.component.packageName == "com.example.maps" } as AppItemInfo
        // Opening Maps through its item is what logs a use for it.
        maps.openView(model, null, null, null)
        // Room refuses the main thread.
        fun logged() = java.util.concurrent.Executors.newSingleThreadExecutor().submit<List<Int>> { model.appUsageTracker.getRecentlyUsedIds() }.get()
        TestLauncher.settle { logged().isNotEmpty() }

        TestLauncher.startHome()
        val home = model.homeScreen.getHomeScreen()
        // The most-used row is built after home starts, so this waits until at least one InfoHsi
        // is in the list.
        TestLauncher.settle { home.hsiList.any { it is InfoHsi } }
        // Only Maps was opened, so the InfoHsi items hold exactly Maps, and Mail is absent even
        // though it is installed.
        assertEquals(listOf(maps), home.hsiList.filterIsInstance<InfoHsi>().map { it.itemInfo })
    }

    @Test
    fun backAndToolbarArrowLeaveSubScreen_homeIntentReturnsToTop() {
        TestLauncher.acceptedTerms()
        val controller = TestLauncher.startHome()
        val activity = controller.get()
        val screens = TestLauncher.component().homeScreen
        // Screen 0 is the top screen. Each switch shows a toast naming the screen, and the test
        // reads it back.
        screens.switchToScreen(1)
        TestLauncher.idle()
        assertEquals(1, screens.currentScreenId)
        assertEquals("Screen 1", ShadowToast.getTextOfLatestToast())
        // Back on a sub-screen returns to screen 0 instead of leaving the activity.
        activity.onBackPressed()
        TestLauncher.idle()
        assertEquals(0, screens.currentScreenId)
        assertEquals("Screen 0", ShadowToast.getTextOfLatestToast())

        screens.switchToScreen(1)
        TestLauncher.idle()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's navigation arrow has no id here, so it is found as the first ImageButton
        // child.
        val arrow = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }
        arrow.performClick()
        TestLauncher.idle()
        assertEquals(0, screens.currentScreenId)

        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)
        (recycler.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, -200)
        // Delivers a HOME intent to the running activity, as a home press does while home is
        // already open.
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        TestLauncher.idle()
        // Forces a measure pass before the layout manager is asked for its first visible item.
        recycler.measure(0, 0)
        assertEquals(0, (recycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun hideStatusBarNeedsPro() {
        TestLauncher.acceptedTerms()
        // commit writes synchronously, so the preference is stored before home starts.
        TestLauncher.prefs().edit().putBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", true).commit()
        val activity = TestLauncher.startHome().get()
        // Without a pro entitlement the hide-status-bar preference has no effect: no immersive
        // mode and no fullscreen flag.
        assertFalse(TestLauncher.component().dataBinder.currentEntitlements().hasPro())
        assertFalse(activity.isImmersiveEnabled())
        assertEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
