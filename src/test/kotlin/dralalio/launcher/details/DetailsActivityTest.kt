package dralalio.launcher.details

import android.content.ComponentName
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.os.UserHandle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

@RunWith(RobolectricTestRunner::class)
class DetailsActivityTest {
    @Before
    fun installAndStartHome() {
        TestLauncher.installApp("com.example.notes", "Notes")
        TestLauncher.acceptedTerms()
    }

    private fun open() = TestLauncher.openAppDetails(TestLauncher.startHome().get(), "com.example.notes")

    private fun tiles(activity: DetailsActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until list.childCount).mapNotNull {
            list.getChildAt(it).findViewById<TextView>(R.id.header_text_view)?.text?.toString()
        }
    }

    private fun tile(activity: DetailsActivity, header: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val text = activity.getString(header)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.header_text_view)?.text?.toString() == text }
    }

    @Test
    fun appDetailsShowTitleIconAndTilesInActionOrder() {
        val controller = open()
        assertEquals(DetailsActivity::class.java.name, controller.intent.component!!.className)
        val activity = controller.get()
        val item = TestLauncher.component().saveSystem.getAppItemInfos().first { it.packageUser.packageName == "com.example.notes" }
        assertEquals(item.label.toString(), activity.findViewById<TextView>(R.id.header_text_view).text.toString())
        assertNotNull(activity.findViewById<ImageView>(R.id.icon_image_view).drawable)
        // APP_FAV_ADD 5, ITEM_RENAME 11, ITEM_EDIT_ICON 12, APP_BLACKLIST 14, APP_UNINSTALL 17, sorted by id
        val expected = listOf(R.string.app_options_favorite, R.string.app_options_rename,
            R.string.app_options_edit_icon, R.string.app_options_blacklist_add, R.string.uninstall_drop_target_label)
        assertEquals(expected.map { activity.getString(it) }, tiles(activity))
    }

    /** Records the system app-details request, which Robolectric's LauncherApps does not support. */
    @Implements(LauncherApps::class)
    class RecordingLauncherApps : ShadowLauncherApps() {
        companion object { var detailsOpened: ComponentName? = null }

        @Implementation
        override fun startAppDetailsActivity(component: ComponentName?, user: UserHandle?, sourceBounds: Rect?, opts: Bundle?) {
            detailsOpened = component
        }
    }

    @Test
    @Config(shadows = [RecordingLauncherApps::class])
    fun infoButtonOpensSystemAppDetails() {
        RecordingLauncherApps.detailsOpened = null
        val activity = open().get()
        activity.findViewById<View>(R.id.info_button).performClick()
        assertEquals(ComponentName("com.example.notes", "com.example.notes.MainActivity"), RecordingLauncherApps.detailsOpened)
    }

    @Test
    fun favouriteTileAddsAppToFavouritesAndCloses() {
        val activity = open().get()
        tile(activity, R.string.app_options_favorite).performClick()
        TestLauncher.idle()
        val model = TestLauncher.component()
        val item = model.saveSystem.getAppItemInfos().first { it.packageUser.packageName == "com.example.notes" }
        TestLauncher.settle { model.restoreManager.favoritesFeed.contains(item) }
        assertTrue(model.restoreManager.favoritesFeed.contains(item))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tapOnScrimClosesDetails() {
        val activity = open().get()
        val scrim = activity.findViewById<View>(R.id.dismiss_view)
        val t = SystemClock.uptimeMillis()
        scrim.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        scrim.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        TestLauncher.idle()
        assertTrue(activity.isFinishing)
        assertEquals(false, TestLauncher.component().detailsCache.detailsVisible.value)
    }
}
