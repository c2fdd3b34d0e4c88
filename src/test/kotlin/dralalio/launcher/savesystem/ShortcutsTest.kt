/*
 * Exercises the launcher's shortcut helper in two ways. First, system shortcuts for com.a are
 * published through the shadowed LauncherApps and loaded once home is shown, re-synced when a
 * change callback arrives, and started back through LauncherApps. Second, legacy shortcuts arrive
 * as activity results, are stored and listed, and are removed again by unpinning. start sets up
 * the installed app, the host permission and one dynamic shortcut before the component is created,
 * then waits first for the app list and then for the shortcuts. Model reads go through io, since
 * they touch the database.
 */
package dralalio.launcher.savesystem

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.net.Uri
import android.os.Process
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import dralalio.launcher.core.LauncherComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import unnamed.ShortcutInfo2
import java.time.Duration
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

/** System shortcuts loaded and re-synced, started through LauncherApps; legacy shortcuts added, pinned and unpinned. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShortcutsTest.StartRecordingLauncherApps::class])
class ShortcutsTest {
    /** Robolectric's LauncherApps does not start shortcuts; this one records the call. */
    @Implements(LauncherApps::class)
    class StartRecordingLauncherApps : ShadowLauncherApps() {
        /**
         * Package, shortcut id and user of the last startShortcut call; null until a shortcut is
         * started.
         */
        var started: List<Any>? = null

        @Implementation
        override fun startShortcut(packageName: String, shortcutId: String, sourceBounds: Rect?, startActivityOptions: Bundle?, user: UserHandle) {
            started = listOf(packageName, shortcutId, user)
        }
    }

    private val app get() = TestLauncher.app
    private val launcherApps get() = app.getSystemService(LauncherApps::class.java)

    private fun <T> io(block: () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching(block) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    /**
     * ShortcutInfo.Builder takes its package from the context, so the private field is overwritten
     * to make the shortcut belong to com.a.
     */
    private fun shortcut(id: String, label: String): ShortcutInfo =
        ShortcutInfo.Builder(app, id).setShortLabel(label).setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("x:$id")))
            .setActivity(ComponentName("com.a", "com.a.MainActivity")).build()
            .also { ReflectionHelpers.setField(it, "mPackageName", "com.a") }

    /**
     * Reads all items on a worker thread and keeps only ShortcutInfo2 entries.
     */
    private fun shortcuts(c: LauncherComponent) = io { c.shortcutHelper.allItems }.filterIsInstance<ShortcutInfo2>()

    /** App com.a installed with a dynamic shortcut; home started, which loads the shortcuts. */
    private fun start(): LauncherComponent {
        TestLauncher.installApp("com.a", "A")
        // Without the shortcut host permission, LauncherApps refuses shortcut queries, so nothing
        // would load.
        shadowOf(launcherApps).setHasShortcutHostPermission(true)
        shadowOf(launcherApps).addDynamicShortcut(shortcut("s1", "Compose"))
        TestLauncher.acceptedTerms()
        val c = TestLauncher.component()
        TestLauncher.settle { c.saveSystem.getAppItemInfos().isNotEmpty() }
        // Shortcuts load only after home reports it is shown, so the second settle waits for that
        // load.
        c.tasks.notifyShown(0)
        TestLauncher.settle { shortcuts(c).isNotEmpty() }
        return c
    }

    @Test
    fun systemShortcutsAreStoredListedAndStartedThroughLauncherApps() {
        val c = start()
        val item = shortcuts(c).single()
        assertEquals("s1", item.shortcutId)
        assertEquals("Compose", item.title.toString())
        assertEquals(0, item.type)
        item.openView(c, null, null, null)
        val shadow = shadowOf(launcherApps) as StartRecordingLauncherApps
        assertEquals(listOf("com.a", "s1", Process.myUserHandle()), shadow.started)
    }

    @Test
    fun changedShortcutsAreResynced() {
        val c = start()
        shadowOf(launcherApps).addDynamicShortcut(shortcut("s2", "Reply"))
        // The list passed is empty, and s2 still appears afterwards, so the resync rereads the
        // shortcuts from LauncherApps.
        c.customLauncherApps.onShortcutsChanged("com.a", emptyList(), Process.myUserHandle())
        // Advances the main looper's clock by two seconds so any resync posted there with a delay
        // gets to run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        TestLauncher.settle { shortcuts(c).size == 2 }
        assertEquals(listOf("s1", "s2"), shortcuts(c).map { it.shortcutId }.sorted())
    }

    @Test
    fun legacyShortcutResultAddsPinnedRowAndUnpinRemovesIt() {
        val c = start()
        val data = Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call mum")
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_DIAL, Uri.parse("tel:1")).setPackage("com.a"))
        // The call returns true when the helper takes this request code's result and queues the
        // new shortcut.
        assertTrue(c.shortcutHelper.onActivityResult(Activity(), 5402, Activity.RESULT_OK, data))
        // The stored row and the model's in-memory list are updated one after the other.
        TestLauncher.settle { shortcuts(c).any { it.type == 1 && c.saveSystem.findShortcutInfo(it.info.id) != null } }
        val legacy = shortcuts(c).single { it.type == 1 }
        assertEquals("Call mum", legacy.title.toString())
        // The legacy row must have bit 2 set in its flags.
        assertEquals(2, legacy.flags and 2)
        assertEquals(legacy.info.id, c.saveSystem.findShortcutInfo(legacy.info.id)?.info?.id)

        // Unpinning has to drop the shortcut from both the listed items and the saveSystem lookup,
        // so the wait checks both.
        c.shortcutHelper.unpinShortcut(legacy)
        TestLauncher.settle { shortcuts(c).none { it.type == 1 } && c.saveSystem.findShortcutInfo(legacy.info.id) == null }
        assertTrue(shortcuts(c).none { it.type == 1 })
        assertNull(c.saveSystem.findShortcutInfo(legacy.info.id))
    }

    /** A legacy shortcut whose icon comes only as a resource is stored with that icon. */
    @Test
    fun legacyShortcutWithIconResourceKeepsItsIcon() {
        val c = start()
        val data = Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call dad")
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_DIAL, Uri.parse("tel:2")).setPackage("com.a"))
            .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(app, R.drawable.ic_round_star_border_24px))
        assertTrue(c.shortcutHelper.onActivityResult(Activity(), 5402, Activity.RESULT_OK, data))
        TestLauncher.settle { shortcuts(c).any { it.type == 1 } }
        val legacy = shortcuts(c).single { it.type == 1 }
        // The preview icon is read on a worker thread, like the other model reads.
        assertNotNull(io { legacy.previewIcon })
    }
}
