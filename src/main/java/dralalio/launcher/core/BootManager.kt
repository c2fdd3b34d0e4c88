/*
 * Boot runs in two phases: loadConfig starts three concurrent loads (remote config, default shared
 * preferences, database snapshot) in this manager's MainScope, and finishOnMainThread blocks until
 * they finish, builds the LauncherComponent and runs startup work. That work posts action 25,
 * refreshes the wallpaper, schedules the dots check, fetches remote config and migrates stored
 * settings, then runs either first-boot setup or home initialisation with a conditional refresh of
 * all apps. loadConfig must be called first, because appConfig is dereferenced with !!. Boot state
 * and the stored version both live in default shared preferences.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import dralalio.launcher.savesystem.RemoteConfigFetcher
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.RemoteConfigInitializer
import dralalio.launcher.util.SystemStateTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import unnamed.DataBaseModule
import unnamed.FirstBootSetup
import unnamed.RefreshAllAppsTask
import kotlin.coroutines.CoroutineContext

class BootManager(private val context: Context) : CoroutineScope {

    /**
     * The coroutineContext getter delegates here, so every async started by buildConfig is a child
     * of this scope; the IO loads override only its dispatcher.
     */
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Stays null until loadConfig runs; finishOnMainThread throws NullPointerException if it is
     * called earlier.
     */
    var appConfig: PendingConfig? = null
        private set

    /** Blocks until the pending config is ready, then builds the launcher component. */
    fun finishOnMainThread() : LauncherComponent = runBlocking {
        // runBlocking parks the calling thread until all three deferred loads have completed.
        val c = appConfig!!.await()
        val i = LauncherComponent(c)
        i.tasks.postAction(25)
        i.wallpaperThemeManager.refreshWallpaper()
        i.wallpaperThemeManager.suggestWallpaperDimensions()
        i.notificationHandler.scheduleDotsCheck()
        RemoteConfigFetcher.fetchRemoteConfig(i)
        checkVersion(i)
        if (isFreshBoot(i)) {
            FirstBootSetup(i, false)
        } else {
            i.appUsageTracker.initHome()
            if (SystemStateTracker(i).hasSystemStateChanged()) {
                RefreshAllAppsTask(i, 1)
            }
        }
        i
    }

    fun loadConfig() {
        appConfig = buildConfig(context)
    }

    private fun buildConfig(context: Context) : PendingConfig {
        val remoteConfig = RemoteConfigInitializer.createRemoteConfigAsync(context, this)
        // This runs concurrently with the remote config creation and the database load below.
        val sharedPreferences = async(Dispatchers.IO) {
            PreferenceManager.getDefaultSharedPreferences(context).also {
                // Forces the preferences to load on this background thread.
                it.getInt("dralalio.launcher.key.BOOT_STATE", 0)
            }
        }
        val preQueriedDb = async(Dispatchers.IO) {
            LauncherSnapshot(
                DataBaseModule.buildDataBase(
                    context
                )
            )
        }
        // The deferreds are handed over unawaited, so the loads keep running until
        // PendingConfig.await collects them.
        return PendingConfig(context, remoteConfig, sharedPreferences, preQueriedDb)
    }

    class PendingConfig(
        private val context: Context,
        private val remoteConfig: Deferred<com.google.firebase.remoteconfig.FirebaseRemoteConfig>,
        private val sharedPreferences: Deferred<SharedPreferences>,
        private val preQueriedDb: Deferred<LauncherSnapshot>
    ) {
        /**
         * The loads already run in parallel, so the total wait is roughly the slowest of the
         * three, whatever order they are awaited in.
         */
        suspend fun await() : LauncherComponent.LaunchConfig {
            val s = sharedPreferences.await()
            val r = remoteConfig.await()
            val l = preQueriedDb.await()
            return LauncherComponent.LaunchConfig(context, s, r, l)
        }
    }

    /**
     * A BOOT_STATE of 0, including an absent key, means a fresh boot and 1 means a normal boot;
     * any other value throws IllegalStateException.
     */
    private fun isFreshBoot(i: LauncherComponent) = when (
        i.sharedPreferences.getInt(
            "dralalio.launcher.key.BOOT_STATE",
            0
        )
    ) {
        0 -> true
        1 -> false
        else -> error("Check failed.")
    }

    private fun checkVersion(i: LauncherComponent) {
        val currentVersion = getStoredVersion(i)
        // When the stored version is missing, getStoredVersion writes and returns 231, so a fresh
        // install skips migrate; a stored 150 runs every step whose threshold is 150 or higher.
        val newVersion = 231
        if (currentVersion != newVersion) {
            migrate(i, currentVersion, newVersion)
        }
    }

    private fun getStoredVersion(i: LauncherComponent): Int = i.sharedPreferences.getInt(
        "dralalio.launcher.key.VERSION_NAME", 0).let {
            if (it != 0) {
                return@let it
            } else {
                i.sharedPreferences.edit().putInt(
                    "dralalio.launcher.key.VERSION_NAME", 231).apply()
                // let is inline, so this return exits getStoredVersion directly with 231.
                return 231
            }
    }

    /**
     * Steps are cumulative thresholds on one editor, so a later put on the same key wins: from 120
     * with N_SHORTCUTS_INITIALIZED true, BP_APP_SHORTCUTS_INITIALIZED is set true and then false
     * at the 136 step. Reads go through i.sharedPreferences and see stored values, not pending
     * edits. The homeScreen refresh and RefreshAllAppsTask run immediately, while preference edits
     * land only at apply.
     */
    private fun migrate(i: LauncherComponent, storedVersion: Int, newVersion: Int) {
        val sharedPrefs = i.sharedPreferences.edit()
        if (storedVersion <= 119) {
            sharedPrefs.remove("dralalio.launcher.key.HIGH_USAGE_COUNT")
        }
        if (storedVersion <= 120) {
            i.homeScreen.getHomeScreen().refresh()
        }
        if (storedVersion <= 125 && !FeatureFlags.nativeShortcutsSupported) {
            val shortcutsInitialized = i.sharedPreferences.getBoolean(
                "dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
            if (shortcutsInitialized) {
                sharedPrefs.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", true)
                    .putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
            }
        }
        if (storedVersion <= 136) {
            sharedPrefs.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)
                .putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
            RefreshAllAppsTask(i, 2)
        }
        if (storedVersion <= 140) {
            sharedPrefs.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        }
        if (storedVersion <= 153) {
            sharedPrefs.putBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", true)
        }
        if (storedVersion <= 157) {
            // The put after the remove wins inside the same editor, so the key ends up holding
            // 156.
            sharedPrefs.remove("dralalio.launcher.key.CHANGELOG_VERSION_CODE")
            sharedPrefs.putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 156)
        }
        if (storedVersion <= 161) {
            sharedPrefs.putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", true)
        }
        // Written in the same batch as the migration edits, so apply stores the new version
        // together with them, asynchronously.
        sharedPrefs.putInt("dralalio.launcher.key.VERSION_NAME", newVersion)
        sharedPrefs.apply()
    }
}
