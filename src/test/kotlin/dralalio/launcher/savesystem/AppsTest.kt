/*
 * Drives the launcher's app model through a first boot, later boots, package callbacks and
 * launches, then checks both the stored rows, read through the app DAO, and the in-memory list
 * from saveSystem. boot installs packages and waits for the model to list them. restart terminates
 * and re-initializes the application, so a new component loads from the database file left behind.
 * io runs every DAO call off the main thread. Tests that need the later-boot path write BOOT_STATE
 * 1 to the prefs before restarting. Each wait hands TestLauncher.settle a condition, because the
 * model does its work asynchronously.
 */
package dralalio.launcher.savesystem

import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Process
import dralalio.launcher.TestLauncher
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.savesystem.sql.PackedCoordinate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppEntity
import unnamed.AppItemInfo
import unnamed.LaunchEvent
import android.content.ComponentName
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

/** Apps at boot and on later boots, package events, uninstall, launch log, recents and smart sort. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppsTest.DetailsRecordingLauncherApps::class])
class AppsTest {
    /** Robolectric's LauncherApps does not open app details; this one records the call. */
    @Implements(LauncherApps::class)
    class DetailsRecordingLauncherApps : ShadowLauncherApps() {
        /**
         * Holds the component and user of the last app-details request as a two-element list, so
         * one assertEquals checks both; stays null until a request is made.
         */
        var details: List<Any>? = null

        @Implementation
        override fun startAppDetailsActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) {
            details = listOf(component, user)
        }
    }

    private val app get() = TestLauncher.app
    /**
     * Rows are keyed by the profile's serial number rather than the UserHandle, so every DAO
     * lookup here passes this value.
     */
    private val user get() = TestLauncher.component().profileHelper.getSerialNumber(Process.myUserHandle())

    /** Room refuses the main thread; the model's own DB work runs on IO as well. */
    private fun <T> io(block: () -> T): T {
        var result: Result<T>? = null
        // join blocks until the worker ends, so result is always set before it is read;
        // runCatching carries any exception across threads and getOrThrow rethrows it here, so a
        // failing DAO call still fails the test.
        Thread { result = runCatching(block) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    /**
     * Sorted so that assertions do not depend on the order in which the model loaded its items.
     */
    private fun packages(c: LauncherComponent = TestLauncher.component()) =
        c.saveSystem.getAppItemInfos().map { (it as AppItemInfo).component.packageName }.sorted()

    private fun boot(vararg pkgs: String): LauncherComponent {
        // The label is derived from the package: "com.a" becomes "a" after the first dot, then "A"
        // in upper case, which is the label checked in the version-change test.
        pkgs.forEach { TestLauncher.installApp(it, it.substringAfter('.').uppercase()) }
        val c = TestLauncher.component()
        TestLauncher.settle { c.saveSystem.getAppItemInfos().size >= pkgs.size }
        return c
    }

    /**
     * until receives the new component, because the one in use before restart is no longer
     * current.
     */
    private fun restart(until: (LauncherComponent) -> Boolean = { false }): LauncherComponent {
        // Terminating first and re-initializing afterwards gives the next TestLauncher.component()
        // call a fresh component over the same database file.
        app.onTerminate()
        LauncherApplication.initialize(app)
        val c = TestLauncher.component()
        TestLauncher.settle { until(c) }
        return c
    }

    /**
     * Returns every row for pkg under the current user: an empty list when there is none, so
     * callers can use isEmpty, single or singleOrNull.
     */
    private fun row(c: LauncherComponent, pkg: String) = io { c.database.appDao().getEntities(pkg, user) }

    @Test
    fun firstBootAddsOneRowPerLauncherActivity() {
        val c = boot("com.a", "com.b")
        assertEquals(listOf("com.a", "com.b"), packages(c))
        // single() also asserts that the installed package exposes exactly one launcher activity,
        // matching the one stored row.
        val activity = app.getSystemService(LauncherApps::class.java)
            .getActivityList("com.a", Process.myUserHandle()).single()
        val entity = row(c, "com.a").single()
        assertEquals(activity.label.toString(), entity.label)
        assertTrue(entity.normalizedLabel.isNotEmpty())
        assertTrue(entity.icon.isNotEmpty())
    }

    @Test
    fun laterBootHidesMissingAppsAndDeletesThemAfter3Or14Days() {
        val c = boot("com.a")
        val now = System.currentTimeMillis()
        // One day in milliseconds, 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        // The same stamp fills all three timestamp arguments, so one value sets the row's age for
        // every age check.
        fun fake(pkg: String, flags: Int, stamp: Long) = AppEntity(0, pkg, "$pkg.Main", user, flags, 0, 1, stamp, stamp, stamp,
            0, 0, 0, 0).apply { icon = byteArrayOf(1); label = pkg; normalizedLabel = pkg }
        io {
            val dao = c.database.appDao()
            // com.gone is never installed and has flags 0, so the later boot must notice it is
            // missing and give it 0x100.
            dao.insertEntity(fake("com.gone", 0, now))
            // Ages straddle the limits in the test name: 4 days with 0x100 is past 3 and must go,
            // while 1 day stays; 15 days with 0x200 is past 14 and must go.
            dao.insertEntity(fake("com.hidden4d", 0x100, now - 4 * day))
            dao.insertEntity(fake("com.hidden1d", 0x100, now - day))
            dao.insertEntity(fake("com.disabled15d", 0x200, now - 15 * day))
        }
        TestLauncher.prefs().edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
        // Waits for all three changes together, since the later boot applies them in the
        // background.
        val c2 = restart {
            row(it, "com.gone").singleOrNull()?.flags == 0x100 && row(it, "com.hidden4d").isEmpty() &&
                row(it, "com.disabled15d").isEmpty()
        }
        assertEquals(0x100, row(c2, "com.gone").single().flags)
        assertTrue(row(c2, "com.hidden4d").isEmpty())
        assertEquals(1, row(c2, "com.hidden1d").size)
        assertTrue(row(c2, "com.disabled15d").isEmpty())
    }

    /** Native graphics: the platform drops labels it cannot measure as invisible and uses the package name. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun laterBootRereadsAnAppWhoseVersionChanged() {
        val c = boot("com.a")
        assertEquals("A", row(c, "com.a").single().label)
        val launcherApps = app.getSystemService(LauncherApps::class.java)
        // The shadow's activity info is changed in place, so the next query through LauncherApps
        // returns the new label.
        launcherApps.getActivityList("com.a", Process.myUserHandle()).single().activityInfo.nonLocalizedLabel = "A2"
        // Raising the version code and reinstalling gives the later boot a version that differs
        // from the stored row's, which is what makes it read the label again.
        val updated = app.packageManager.getPackageInfo("com.a", 0).apply { longVersionCode = 7 }
        shadowOf(app.packageManager).installPackage(updated)
        TestLauncher.prefs().edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
        val c2 = restart { row(it, "com.a").singleOrNull()?.label == "A2" }
        assertEquals("A2", row(c2, "com.a").single().label)
    }

    @Test
    fun packageEventsAddUpdateKeepingCustomLabelAndRemove() {
        val c = boot("com.a")
        // Calling the package callbacks directly delivers add, change and remove events to the
        // model without any system broadcast.
        val monitor = c.customLauncherApps
        // The package is installed before onPackageAdded, so the model's lookup for it finds a
        // launcher activity.
        TestLauncher.installApp("com.n", "New")
        monitor.onPackageAdded("com.n", Process.myUserHandle())
        TestLauncher.settle { packages(c).size == 2 }
        assertEquals(listOf("com.a", "com.n"), packages(c))

        val activity = app.getSystemService(LauncherApps::class.java).getActivityList("com.n", Process.myUserHandle()).single()
        io {
            val entity = c.database.appDao().getEntities("com.n", user).single()
            // updateLabel only changes the entity in memory; the update call that follows writes
            // it to the database.
            AppEntityFactory(c).updateLabel(activity, entity, "Mine")
            c.database.appDao().update(entity)
        }
        // A change event for a package with a custom label must reread the app and still keep
        // "Mine", both in the row and in the item list.
        monitor.onPackageChanged("com.n", Process.myUserHandle())
        TestLauncher.settle { c.saveSystem.getAppItemInfos().any { it.title == "Mine" } }
        assertEquals("Mine", row(c, "com.n").single().label)
        assertTrue(c.saveSystem.getAppItemInfos().any { it.title == "Mine" })

        monitor.onPackageRemoved("com.n", Process.myUserHandle())
        TestLauncher.settle { packages(c).size == 1 }
        assertEquals(listOf("com.a"), packages(c))
        assertTrue(row(c, "com.n").isEmpty())
    }

    @Test
    fun uninstallStartsSystemUninstallerForPackageAndUser() {
        val c = boot("com.a")
        (c.saveSystem.getAppItemInfos().single() as AppItemInfo).uninstall()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, intent.action)
        // For a package: URI the scheme-specific part is the package name alone.
        assertEquals("com.a", intent.data!!.schemeSpecificPart)
        assertEquals(Process.myUserHandle(), intent.getParcelableExtra(Intent.EXTRA_USER))
    }

    @Test
    fun appInfoOpensSystemDetailsForComponentAndUser() {
        val c = boot("com.a")
        (c.saveSystem.getAppItemInfos().single() as AppItemInfo).onAttach(c, null, null)
        val shadow = shadowOf(app.getSystemService(LauncherApps::class.java)) as DetailsRecordingLauncherApps
        assertEquals(listOf(ComponentName("com.a", "com.a.MainActivity"), Process.myUserHandle()), shadow.details)
    }

    @Test
    fun launchStartsAppAndLogsItForRecents() {
        val c = boot("com.a", "com.b")
        val item = c.saveSystem.getAppItemInfos().first { (it as AppItemInfo).component.packageName == "com.b" } as AppItemInfo
        item.openView(c, null, null, null)
        assertEquals("com.b", shadowOf(app).nextStartedActivity.component!!.packageName)
        // The launch is logged asynchronously, so the test waits until the tracker returns
        // something.
        TestLauncher.settle { io { c.appUsageTracker.getRecentlyUsedIds() }.isNotEmpty() }
        assertEquals(listOf(item.info.id), io { c.appUsageTracker.getRecentlyUsedIds() })
    }

    @Test
    fun recentAppsAreAtMostFiveFromTheLastThreeDays() {
        val c = boot("com.a")
        val now = System.currentTimeMillis()
        io {
            val dao = c.database.itemInfoStore()
            // Id 99 is launched 4 days ago, outside the three-day window, so it must not appear.
            dao.insert(LaunchEvent(now - 4L * 24 * 60 * 60 * 1000, PackedCoordinate(99, 0), 1))
            // Ids 1 to 7 are launched 1 to 7 seconds ago, so id 1 is the newest; the expected [1,
            // 2, 3, 4, 5] means newest first, capped at five.
            for (id in 1..7) dao.insert(LaunchEvent(now - 1000L * id, PackedCoordinate(id, 0), 1))
        }
        assertEquals(listOf(1, 2, 3, 4, 5), io { c.appUsageTracker.getRecentlyUsedIds() })
    }

    @Test
    fun smartSortOrdersAppsByUsage() {
        val c = boot("com.a", "com.b")
        // Gives com.b a usage of 50 and every other row 1, straight in SQL, so the restarted model
        // loads these counts.
        io { c.database.openHelper.writableDatabase.execSQL("UPDATE App SET usage = CASE package_name WHEN 'com.b' THEN 50 ELSE 1 END") }
        TestLauncher.prefs().edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
        val c2 = restart { packages(it).size == 2 }
        fun sorted() = c2.saveSystem.getSortedItemInfos().map { (it as AppItemInfo).component.packageName }
        // SMART_SORT has not been written yet, and com.b with the higher usage comes first.
        assertEquals(listOf("com.b", "com.a"), sorted())
        TestLauncher.prefs().edit().putBoolean("dralalio.launcher.key.SMART_SORT", false).commit()
        // The cache is cleared so the next getSortedItemInfos uses the changed pref instead of the
        // list built a moment ago.
        c2.saveSystem.clearSortedItemCache()
        // With smart sort off, com.a comes before com.b, matching the order of their labels A and
        // B.
        assertEquals(listOf("com.a", "com.b"), sorted())
    }

    @Test
    fun customLabelAndIconSurviveRestart() {
        val c = boot("com.a")
        val activity = app.getSystemService(LauncherApps::class.java).getActivityList("com.a", Process.myUserHandle()).single()
        io {
            val entity = c.database.appDao().getEntities("com.a", user).single()
            val factory = AppEntityFactory(c)
            factory.updateLabel(activity, entity, "Renamed")
            // An opaque green ColorDrawable gives a custom icon.
            factory.loadIcon(activity, entity, android.graphics.drawable.ColorDrawable(0xff00ff00.toInt()))
            c.database.appDao().update(entity)
        }
        TestLauncher.prefs().edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
        val c2 = restart { packages(it).size == 1 }
        // An extra settle after the restart condition lets any pending reload finish before the
        // row is read.
        TestLauncher.settle()
        val entity = row(c2, "com.a").single()
        // Only the two bits of mask 0x60 are compared, so other flag bits may differ.
        assertEquals(0x60, entity.flags and 0x60)
        assertEquals("Renamed", entity.label)
        assertEquals("Renamed", c2.saveSystem.getAppItemInfos().single().title.toString())
    }
}
