/*
 * Builds old-schema SQLite files named "DataBase" by hand, at versions 40 and 43, then opens them
 * through DataBaseModule.buildDataBase so Room runs its migrations and schema check, and reads the
 * result through the current DAOs. The running application is terminated and its file deleted
 * first, so the test alone writes the starting file. Each Room open runs on its own thread inside
 * runCatching and is closed in finally. The values read are gathered into one list, so a single
 * assertEquals reports every mismatch at once.
 */
package dralalio.launcher.savesystem

import android.database.sqlite.SQLiteDatabase
import android.os.Process
import android.os.UserManager
import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.DataBaseModule

/** A version-40 database is upgraded to 45, passes Room's schema check and keeps its apps and launches. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @Test
    fun version40DatabaseUpgradesTo45() {
        val app = TestLauncher.app
        // The component is created and then the app terminated, so the launcher's own database is
        // shut before the file is deleted and rebuilt.
        TestLauncher.component()
        app.onTerminate()
        app.deleteDatabase("DataBase")
        // use closes the raw handle before Room opens the same file.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("DataBase"), null).use { db ->
            db.execSQL("CREATE TABLE AppEntity (id INTEGER NOT NULL PRIMARY KEY, package_name TEXT NOT NULL, class_name TEXT NOT NULL," +
                " flags INTEGER NOT NULL, icon_color_vibrant INTEGER NOT NULL, version_code INTEGER NOT NULL, install_date INTEGER NOT NULL," +
                " added_to_db_date INTEGER NOT NULL, last_updated_date INTEGER NOT NULL, usage_rank INTEGER NOT NULL, app_type INTEGER NOT NULL," +
                " modified_icon BLOB NOT NULL, label TEXT NOT NULL, corrected_label TEXT NOT NULL)")
            db.execSQL("CREATE UNIQUE INDEX index_AppEntity_package_name_class_name ON AppEntity (package_name, class_name)")
            db.execSQL("CREATE TABLE FeedEntity (feed_type INTEGER NOT NULL, feed_index INTEGER NOT NULL, id INTEGER NOT NULL, type INTEGER NOT NULL, PRIMARY KEY(feed_type, feed_index))")
            db.execSQL("CREATE TABLE OcEntity (date INTEGER NOT NULL PRIMARY KEY, id INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE WidgetEntity (id INTEGER NOT NULL PRIMARY KEY)")
            db.execSQL("CREATE TABLE ShortcutEntity (id INTEGER NOT NULL PRIMARY KEY)")
            db.execSQL("CREATE TABLE NSCEntity (id INTEGER NOT NULL PRIMARY KEY, shortcut_id TEXT)")
            db.execSQL("CREATE INDEX index_NShortcutEntity_shortcut_id ON NSCEntity (shortcut_id)")
            // Old columns in order: id 3, flags 0, icon_color_vibrant 7, version 1, dates 2, 3, 4,
            // usage_rank 9, app_type 8, a one-byte icon, label "Alpha", corrected_label "alpha".
            db.execSQL("INSERT INTO AppEntity VALUES (3, 'com.a', 'com.a.Main', 0, 7, 1, 2, 3, 4, 9, 8, x'01', 'Alpha', 'alpha')")
            db.execSQL("INSERT INTO FeedEntity VALUES (24, 0, 3, 0)")
            // A launch row stamped 1000 for app id 3; 1000 lies inside the 0 to 2000 range queried
            // later.
            db.execSQL("INSERT INTO OcEntity VALUES (1000, 3)")
            // Setting user_version to 40 is what makes Room start its migration path from version
            // 40.
            db.version = 40
        }
        // The version-40 table has no user column, yet the migrated row is expected under the
        // current user's serial number.
        val serial = app.getSystemService(UserManager::class.java).getSerialNumberForUser(Process.myUserHandle())
        var result: Result<List<Any>>? = null
        Thread {
            result = runCatching {
                val database = DataBaseModule.buildDataBase(app)
                try {
                    // single() also asserts that the migration produced exactly one row for com.a.
                    val row = database.appDao().getEntities("com.a", serial).single()
                    listOf(database.openHelper.readableDatabase.version, row.uid, row.label, row.normalizedLabel, row.usage,
                        row.category, database.itemInfoStore().queryRange(0, 2000).map { it.item.id },
                        database.layoutDao().selectByType(0).map { it.section to it.id })
                } finally {
                    database.close()
                }
            }
        }.apply { start(); join() }
        // Expected mapping: version 45, old id 3 becomes uid, corrected_label becomes
        // normalizedLabel, usage_rank 9 becomes usage, app_type 8 becomes category, the launch
        // keeps item id 3, and the feed row is expected under type 0 as section 7 with id 3.
        assertEquals(listOf(45, 3, "Alpha", "alpha", 9, 8, listOf(3), listOf(7 to 3)), result!!.getOrThrow())
    }

    /** A version-43 database's saved widget, legacy shortcut and system shortcut are kept in the new tables. */
    @Test
    fun version43WidgetsAndShortcutsAreKept() {
        val app = TestLauncher.app
        TestLauncher.component()
        app.onTerminate()
        app.deleteDatabase("DataBase")
        // Shared column list for both shortcut tables; NSCEntity adds two disabled columns after
        // it.
        val shortcut = "package_name TEXT NOT NULL, class_name TEXT, user INTEGER NOT NULL, shortcut_id TEXT NOT NULL, launch_intents TEXT NOT NULL," +
            " categories TEXT NOT NULL, label TEXT NOT NULL, normalized_label TEXT NOT NULL, flags INTEGER NOT NULL, icon BLOB, icon_color INTEGER NOT NULL," +
            " time_stamp INTEGER NOT NULL, type INTEGER NOT NULL, fallback_app_id INTEGER NOT NULL, app_id INTEGER NOT NULL, usage INTEGER NOT NULL, rank INTEGER NOT NULL"
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("DataBase"), null).use { db ->
            db.execSQL("CREATE TABLE AppEntity (id INTEGER NOT NULL PRIMARY KEY, package_name TEXT NOT NULL, class_name TEXT NOT NULL, user INTEGER NOT NULL," +
                " flags INTEGER NOT NULL, icon_color_vibrant INTEGER NOT NULL, version_code INTEGER NOT NULL, install_date INTEGER NOT NULL," +
                " added_to_db_date INTEGER NOT NULL, last_updated_date INTEGER NOT NULL, usage_rank INTEGER NOT NULL, rank INTEGER NOT NULL," +
                " app_type INTEGER NOT NULL, modified_icon BLOB NOT NULL, label TEXT NOT NULL, corrected_label TEXT NOT NULL)")
            db.execSQL("CREATE TABLE FeedEntity (feed_type INTEGER NOT NULL, feed_index INTEGER NOT NULL, id INTEGER NOT NULL, type INTEGER NOT NULL, PRIMARY KEY(feed_type, feed_index))")
            db.execSQL("CREATE TABLE OcEntity (date INTEGER NOT NULL PRIMARY KEY, id INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE WidgetEntity (id INTEGER NOT NULL PRIMARY KEY, package_name TEXT NOT NULL, class_name TEXT NOT NULL, user INTEGER NOT NULL," +
                " time_stamp INTEGER NOT NULL, widget_id INTEGER NOT NULL, width INTEGER NOT NULL, height INTEGER NOT NULL, alignment INTEGER NOT NULL," +
                " label TEXT NOT NULL, normalized_label TEXT NOT NULL, flags INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE ShortcutEntity (id INTEGER NOT NULL PRIMARY KEY, $shortcut)")
            db.execSQL("CREATE TABLE NSCEntity (id INTEGER NOT NULL PRIMARY KEY, $shortcut, disabled_message TEXT, disabled_reason INTEGER NOT NULL)")
            // Widget row with id 5, label "Clock" and widget_id 42, the three values read back
            // after migration.
            db.execSQL("INSERT INTO WidgetEntity VALUES (5, 'com.w', 'com.w.Clock', 0, 11, 42, 4, 2, 1, 'Clock', 'clock', 0)")
            // The eighteen values give type 1 to shortcut 6; in the row for 7 below, type is 0.
            db.execSQL("INSERT INTO ShortcutEntity VALUES (6, 'com.m', NULL, 0, 'legacy', 'intent:#Intent;end', '', 'Compose', 'compose', 2, NULL, 0, 12, 1, 0, 0, 0, 0)")
            db.execSQL("INSERT INTO NSCEntity VALUES (7, 'com.p', 'com.p.Main', 0, 'mum', 'intent:#Intent;end', '', 'Call Mum', 'call mum', 2, NULL, 0, 13, 0, 0, 0, 0, 0, NULL, 0)")
            db.version = 43
        }
        var result: Result<List<Any>>? = null
        Thread {
            result = runCatching {
                val database = DataBaseModule.buildDataBase(app)
                try {
                    listOf(database.widgetDao().selectAll().map { Triple(it.id, it.label, it.widgetId) },
                        database.shortcutDao().getAllEntries().map { Triple(it.id, it.label, it.source) })
                } finally {
                    database.close()
                }
            }
        }.apply { start(); join() }
        // Both old shortcut tables end up in one shortcut list, in id order, and each old type
        // column becomes source: 6 gets 1 and 7 gets 0.
        assertEquals(listOf(listOf(Triple(5, "Clock", 42)), listOf(Triple(6, "Compose", 1), Triple(7, "Call Mum", 0))), result!!.getOrThrow())
    }
}
