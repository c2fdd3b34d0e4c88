/*
 * Robolectric tests for the rename screen of an installed app's item, reached as a user would:
 * home, then the app details list, then its rename tile. Each test starts with one app installed
 * and the terms accepted. openRename captures the intent that the details screen starts and builds
 * the rename activity from it. Saved results are read from two places, the database row and the
 * model's in-memory item. The save runs after the activity finishes, so the tests wait for it with
 * settle.
 */
package dralalio.launcher.ui

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RenameItemInfoActivityTest {
    @Before
    fun installAndStartHome() {
        // Runs before every test, so home skips the terms overlay and already has the app to show.
        TestLauncher.installApp("com.example.notes", "Notes")
        TestLauncher.acceptedTerms()
    }

    /** Opens the rename screen through the details screen's rename tile. */
    private fun openRename(): RenameItemInfoActivity {
        val details = TestLauncher.openAppDetails(TestLauncher.startHome().get(), "com.example.notes").get()
        val list = details.findViewById<RecyclerView>(R.id.recycler_view)
        val rename = details.getString(R.string.app_options_rename)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.header_text_view)?.text?.toString() == rename }.performClick()
        TestLauncher.idle()
        // The details screen only starts the rename activity by intent. The captured intent builds
        // it with the same extras.
        val intent = shadowOf(details).nextStartedActivity
        val activity = Robolectric.buildActivity(RenameItemInfoActivity::class.java, intent).setup().get()
        // Lets the label lookup and the model's start-up work finish before the user types.
        TestLauncher.settle()
        return activity
    }

    /** The app's own label, as the launcher reads it from the system. */
    private val original: String get() = TestLauncher.app.getSystemService(android.content.pm.LauncherApps::class.java)
        .getActivityList("com.example.notes", android.os.Process.myUserHandle()).single().label.toString()

    /** The label stored in the database and the one in the model's app list. */
    private fun savedLabel(): Pair<String, String> {
        val model = TestLauncher.component()
        val item = model.saveSystem.getAppItemInfos().first { it.packageUser.packageName == "com.example.notes" }
        var stored = ""
        // The lookup runs on a new thread and join waits for it, keeping the query off the main
        // thread. The !! fails the test when the row is missing.
        kotlin.concurrent.thread { stored = model.database.appDao().findById(item.info.id)!!.label }.join()
        // The first value is the stored label and the second is the model's label.
        return stored to item.label.toString()
    }

    @Test
    fun fieldIsPrefilledAndRestoreShowsOnceChanged() {
        val activity = openRename()
        val field = activity.findViewById<EditText>(R.id.edit_text)
        val restore = activity.findViewById<View>(R.id.restore_button)
        assertEquals(original, field.text.toString())
        assertEquals(original, field.hint.toString())
        // The restore button is hidden while the text equals the original and shows once the text
        // differs.
        assertEquals(View.GONE, restore.visibility)
        field.setText("Memo")
        assertEquals(View.VISIBLE, restore.visibility)
        restore.performClick()
        // Restore puts the original label back into the field.
        assertEquals(original, field.text.toString())
    }

    @Test
    fun doneSavesCustomLabelToDatabase() {
        val activity = openRename()
        activity.findViewById<EditText>(R.id.edit_text).setText("Memo")
        activity.findViewById<View>(R.id.button_positive).performClick()
        // The positive button finishes the activity at once, and the save lands later, hence the
        // wait.
        assertTrue(activity.isFinishing)
        TestLauncher.settle { savedLabel().first == "Memo" }
        assertEquals("Memo", savedLabel().first)
    }

    @Test
    fun keyboardDoneWithEmptyLabelResetsToOriginal() {
        // This first pass stores a custom label, so the reset below has something to undo.
        openRename().apply {
            findViewById<EditText>(R.id.edit_text).setText("Memo")
            findViewById<View>(R.id.button_positive).performClick()
        }
        TestLauncher.settle { savedLabel().first == "Memo" }
        val activity = openRename()
        val field = activity.findViewById<EditText>(R.id.edit_text)
        field.setText("")
        // The keyboard's done action acts like the positive button.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(activity.isFinishing)
        // An empty label stores the original again, and the database and the model must both agree
        // on it.
        TestLauncher.settle { savedLabel() == (original to original) }
        assertEquals(original to original, savedLabel())
    }
}
