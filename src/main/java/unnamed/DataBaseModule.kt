/*
 * Builds the Room database named "DataBase" and registers the raw-SQL upgrade steps from schema
 * version 40 to 45. Room chains the steps by version, so each lambda can rely on the tables the
 * previous step left behind. The 43→44 step creates new tables and fills them from the old *Entity
 * tables, partly through copyRows, which matches columns by name. It drops the old tables only
 * after every copy has run.
 */
package unnamed

import android.content.Context
import android.os.Process
import android.os.UserManager
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import dralalio.launcher.savesystem.sql.DataBase

object DataBaseModule {
    /**
     * Adapts a lambda to Room's Migration so each version step can be written inline; fromVersion
     * and toVersion go to Migration, which Room uses to pick the chain of steps to run.
     */
    class MigrationStep(
        fromVersion: Int,
        toVersion: Int,
        private val block: (SupportSQLiteDatabase) -> Unit
    ) :
        Migration(fromVersion, toVersion) {
        override fun migrate(database: SupportSQLiteDatabase) {
            block(database)
        }
    }

    /**
     * Copies every row of [from] into [to] by the columns both tables name; a NOT NULL column of
     * [to] that [from] lacks starts at 0 (or empty text). A row whose id is already taken is
     * skipped.
     */
    private fun copyRows(database: SupportSQLiteDatabase, from: String, to: String) {
        val fromColumns = database.query("PRAGMA table_info($from)").use { c -> List(c.count) { c.moveToNext(); c.getString(1) } }
        val columns = ArrayList<String>()
        val values = ArrayList<String>()
        database.query("PRAGMA table_info($to)").use { c ->
            while (c.moveToNext()) {
                val name = c.getString(1)
                // A column of [to] joins the INSERT only if [from] has it or it is NOT NULL; a
                // nullable column that [from] lacks gets NULL or its declared default, and columns
                // that only [from] has are ignored.
                if (name in fromColumns || c.getInt(3) != 0) {
                    columns += "`$name`"
                    // For a missing NOT NULL column the SELECT list holds a literal: a declared
                    // type containing "TEXT" (case-sensitive) gets '' and any other type gets 0,
                    // so a missing `flags INTEGER NOT NULL` becomes 0 in every copied row.
                    values += if (name in fromColumns) "`$name`" else if (c.getString(2).contains("TEXT")) "''" else "0"
                }
            }
        }
        database.execSQL("INSERT OR IGNORE INTO $to (${columns.joinToString()}) SELECT ${values.joinToString()} FROM $from")
    }

    fun buildDataBase(context: Context): DataBase {
        // No destructive fallback is set, so Room throws on opening a database whose stored
        // version has no chain of steps below, rather than wiping it.
        val builder = Room.databaseBuilder(context, DataBase::class.java, "DataBase")
        builder.addMigrations(
            MigrationStep(40, 41) { database: SupportSQLiteDatabase ->
                database.execSQL("DROP INDEX index_NShortcutEntity_shortcut_id")
            },
            MigrationStep(41, 42) { database: SupportSQLiteDatabase ->
                database.execSQL("ALTER TABLE AppEntity ADD COLUMN rank INTEGER NOT NULL DEFAULT 0")
            },
            MigrationStep(42, 43) { database: SupportSQLiteDatabase ->
                val userManager =
                    context.getSystemService(Context.USER_SERVICE) as UserManager
                // Existing rows in all four tables take the serial of the user running this
                // process as their user value, because ALTER TABLE ADD COLUMN with NOT NULL needs
                // a default.
                val userSerial =
                    userManager.getSerialNumberForUser(Process.myUserHandle())
                database.execSQL("ALTER TABLE ShortcutEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userSerial")
                database.execSQL("ALTER TABLE WidgetEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userSerial")
                database.execSQL("ALTER TABLE AppEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userSerial")
                database.execSQL("ALTER TABLE NSCEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userSerial")
                // The user column must exist before the new index can name it; replacing the
                // two-column unique index lets the same package and class appear once per user.
                database.execSQL("DROP INDEX index_AppEntity_package_name_class_name")
                database.execSQL("CREATE UNIQUE INDEX index_AppEntity_package_name_class_name_user ON `AppEntity` (package_name, class_name, user)")
            },
            MigrationStep(43, 44) { database: SupportSQLiteDatabase ->
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS Feed ( 'id' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL," +
                            "'item_index' INTEGER NOT NULL, PRIMARY KEY('id','type','item_index'))"
                )
                // Every new table is created before any copy, so a statement that throws ends the
                // step while the old tables are still intact.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS App ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL," +
                            " 'flags' INTEGER NOT NULL, 'icon' BLOB NOT NULL, 'icon_color' INTEGER NOT NULL, 'version_code' 'INTEGER' NOT NULL," +
                            " 'install_date' INTEGER NOT NULL, 'added_to_db_date' INTEGER NOT NULL, 'last_updated_date' INTEGER NOT NULL, 'label' TEXT NOT NULL," +
                            " 'normalized_label' TEXT NOT NULL, 'categories' INTEGER NOT NULL, 'store_cat' INTEGER NOT NULL, 'usage' INTEGER NOT NULL," +
                            " 'rank' INTEGER NOT NULL, PRIMARY KEY(id))"
                )
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS Widget ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, " +
                            "'time_stamp' INTEGER NOT NULL, 'widget_id' INTEGER NOT NULL, 'width' INTEGER NOT NULL, 'height' INTEGER NOT NULL, 'alignment' INTEGER NOT NULL, " +
                            "'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS Shortcut( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT, 'user' INTEGER NOT NULL, 'shortcut_id' TEXT NOT NULL," +
                            " 'launch_intents' TEXT NOT NULL, 'categories' TEXT NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL," +
                            " 'icon' BLOB, 'icon_color' INTEGER NOT NULL, 'custom_icon' BLOB, 'custom_icon_color' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'type' INTEGER NOT NULL," +
                            " 'fallback_app_id' INTEGER NOT NULL, 'app_id' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'icon_res' TEXT, 'long_label' TEXT, 'rank' INTEGER NOT NULL," +
                            " 'disabled_message' TEXT, 'disabled_reason' INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS Oc ( 'date' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL, 'flags' INTEGER NOT NULL," +
                            " PRIMARY KEY('date'))"
                )

                // Each FeedEntity row becomes a Feed row: feed_type becomes id, feed_index becomes
                // item_index, the old row's id becomes item_id and its type becomes item_type,
                // while the new type column is 0 for every row.
                database.execSQL(
                    ("INSERT INTO Feed (id, type, item_index, item_id, item_type) SELECT feed_type, 0, feed_index, id, type FROM FeedEntity")
                )
                // Columns are renamed on the way: icon_color_vibrant→icon_color, usage_rank→usage,
                // app_type→categories, modified_icon→icon and corrected_label→normalized_label;
                // store_cat starts at 0 for every app.
                database.execSQL(
                    ("INSERT INTO App (id, package_name, class_name, user, flags, icon_color, version_code, install_date, added_to_db_date, last_updated_date, usage ,rank, store_cat, categories,icon,label,normalized_label)" +
                            " SELECT id, package_name, class_name, user, flags, icon_color_vibrant, version_code, install_date, added_to_db_date, last_updated_date, usage_rank, rank, 0, app_type, modified_icon, label, corrected_label FROM AppEntity")
                )
                // Each launch row keeps its date, takes its old id as item_id, and gets item_type
                // 0 and flags 1; 0 is the item_type that getRecentIds filters on.
                database.execSQL(
                    ("INSERT INTO Oc (date, item_id, item_type, flags) SELECT date, id, 0, 1 FROM OcEntity")
                )
                // Runs after the Feed copy, so it renumbers the copied rows: every Feed row with
                // id 24 takes id 7.
                database.execSQL("UPDATE Feed SET id = 7 WHERE id = 24")
                // Saved widgets and shortcuts are copied into the new tables before the drops.
                copyRows(database, "WidgetEntity", "Widget")
                // ShortcutEntity is copied before NSCEntity, so when both hold a row with the same
                // id, Shortcut keeps the ShortcutEntity row.
                copyRows(database, "ShortcutEntity", "Shortcut")
                copyRows(database, "NSCEntity", "Shortcut")
                database.execSQL("DROP TABLE AppEntity")
                database.execSQL("DROP TABLE FeedEntity")
                database.execSQL("DROP TABLE WidgetEntity")
                database.execSQL("DROP TABLE NSCEntity")
                database.execSQL("DROP TABLE ShortcutEntity")
                database.execSQL("DROP TABLE OcEntity")
                database.execSQL("CREATE UNIQUE INDEX app_entity_pcu_index ON App (package_name, class_name, user)")
            },
            MigrationStep(44, 45) { database: SupportSQLiteDatabase ->
                database.execSQL("CREATE TABLE IF NOT EXISTS Post ('id' INTEGER NOT NULL, 'title' TEXT NOT NULL, 'type' TEXT NOT NULL, 'timestamp' INTEGER NOT NULL," +
                        " 'img_url' TEXT, 'content' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('id'))")
                database.execSQL("CREATE TABLE IF NOT EXISTS VoteOption ('id' INTEGER NOT NULL, 'post' INTEGER NOT NULL," +
                        " 'data' TEXT NOT NULL, PRIMARY KEY('id'), FOREIGN KEY('post') REFERENCES 'Post'('id') ON UPDATE CASCADE ON DELETE CASCADE)")
                database.execSQL("CREATE  INDEX index_VoteOption_post ON VoteOption ('post')")
                database.execSQL("CREATE TABLE IF NOT EXISTS Purchase ('purchase_token' TEXT NOT NULL,'sku' TEXT NOT NULL, 'purchase_time' INTEGER NOT NULL, 'order_id' TEXT NOT NULL," +
                        " 'jwt' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('purchase_token'))")
                // Shortcut is rebuilt through a new table because its column set and id definition
                // (now AUTOINCREMENT) change; the copy, the drop and the rename must run in that
                // order, since the rename needs the name Shortcut to be free.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS ShortcutNew (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT, " +
                            "`user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL, `launch_intents` TEXT NOT NULL, " +
                            "`categories` TEXT NOT NULL, `label` TEXT NOT NULL, `original_label` TEXT, `normalized_label` TEXT NOT NULL, " +
                            "`flags` INTEGER NOT NULL, `icon` BLOB, `icon_color` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL, " +
                            "`time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, " +
                            "`usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT, `rank` INTEGER NOT NULL)"
                )
                // Rows keep their id; original_label and original_icon start as NULL and
                // original_icon_color as 0. The old custom_icon, custom_icon_color,
                // disabled_message and disabled_reason columns have no counterpart here and are
                // not carried over.
                database.execSQL("INSERT INTO ShortcutNew (id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, original_label, normalized_label, flags, icon, icon_color, original_icon, original_icon_color, time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank) " +
                        "SELECT id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, NULL,           normalized_label, flags, icon, icon_color, NULL,          0,                   time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank " +
                        "FROM Shortcut")
                database.execSQL("DROP TABLE Shortcut")
                database.execSQL("ALTER TABLE ShortcutNew RENAME TO Shortcut")
            },
        )
        return builder.build()
    }
}
