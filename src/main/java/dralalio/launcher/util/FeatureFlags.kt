/*
 * Gathers Android version checks and a few helpers that depend on them. The ATLEAST_ fields are
 * read from SDK_INT once, when the object is first used. The named getters are aliases that map a
 * feature onto one of those levels, so changing a level moves every feature that reads it. The
 * object also holds the shared thread pool, a right-to-left check, the default-home check, launch
 * animation options and a preference flag for the shortcuts popup.
 */
package dralalio.launcher.util

import android.app.ActivityOptions
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.View
import java.util.Locale
import java.util.concurrent.Executor

/**
 * Platform-level switches: what the running Android version supports.
 */
object FeatureFlags {
    /**
     * Each value is fixed when the object loads, which holds because the API level cannot change
     * while the process runs.
     */
    @JvmField val ATLEAST_MARSHMALLOW = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    @JvmField val ATLEAST_N = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    @JvmField val ATLEAST_NOUGAT = ATLEAST_N
    @JvmField val ATLEAST_NOUGAT_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
    @JvmField val ATLEAST_OREO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    @JvmField val ATLEAST_OREO_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
    @JvmField val ATLEAST_P = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    @JvmField val ATLEAST_Q = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    val isMarshmallowOrNewer get() = ATLEAST_MARSHMALLOW

    /** Launcher shortcuts through LauncherApps (API 25). */
    val nativeShortcutsSupported get() = ATLEAST_NOUGAT_MR1
    /**
     * This uses the same level as nativeShortcutsSupported, so the four shortcut getters always
     * agree.
     */
    val hasNougatShortcuts get() = ATLEAST_NOUGAT_MR1
    val shortcutsEnabled get() = ATLEAST_NOUGAT_MR1
    val shortcutsSupported get() = ATLEAST_NOUGAT_MR1
    /** Manifest (component) shortcuts are read only where LauncherApps does not serve shortcuts. */
    val skipComponentShortcuts get() = ATLEAST_NOUGAT_MR1
    /** PinItemRequest and shortcut config activities per user (API 26). */
    val hasPinItemRequests get() = ATLEAST_OREO
    /**
     * Work profiles are handled from API 26, the same level as hasPinItemRequests.
     */
    val multiUserEnabled get() = ATLEAST_OREO
    /** The legacy INSTALL_SHORTCUT broadcast is no longer delivered from API 26. */
    val shortcutInstallDisabled get() = ATLEAST_OREO
    /** MANAGED_PROFILE_AVAILABLE/UNAVAILABLE/UNLOCKED exist from API 24. */
    val managedProfileSupported get() = ATLEAST_N
    /** Wallpaper changes always arrive as broadcasts to the registered receiver. */
    val wallpaperBroadcastsDisabled get() = false
    /** WallpaperColors (and so dark-text hints) exist from API 27. */
    val isWallpaperDark get() = ATLEAST_OREO_MR1
    /**
     * True below API 27, the inverse of isWallpaperDark.
     */
    val USE_LEGACY_WALLPAPER_MANAGER get() = !ATLEAST_OREO_MR1
    /** ProgressBar.setProgress(int, boolean) exists from API 24. */
    val animateProgress get() = ATLEAST_N
    /**
     * Each of the following getters switches on at a single API level and reads no setting.
     */
    val useAlternativeSectionGenerator get() = ATLEAST_N
    val icuDirect get() = ATLEAST_Q
    val hidePickerWidgets get() = ATLEAST_P
    val useInternetPanel get() = ATLEAST_Q
    val useNetworkCapabilities get() = ATLEAST_MARSHMALLOW
    /**
     * This getter and the two after it gate detections in applyStrictModeDetections.
     */
    val detectCleartextNetwork get() = ATLEAST_MARSHMALLOW
    val detectContentUriWithoutPermission get() = ATLEAST_OREO
    val detectCredentialProtectedWhileLocked get() = ATLEAST_Q

    /**
     * Recomputed on every read from the current default locale, so a language change is seen
     * without a restart.
     */
    val IS_RTL: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    val isRtl get() = IS_RTL

    /**
     * One shared pool for background work; tasks handed to it may run in parallel rather than in
     * order.
     */
    @JvmField val EXECUTOR: Executor = AsyncTask.THREAD_POOL_EXECUTOR

    /** External storage is mounted, so apps installed there are reachable. */
    fun isFeatureEnabled(context: Context): Boolean =
            Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    /**
     * On API 29 and later the home role answers when RoleManager offers it. Otherwise, and on
     * older versions, the package of the activity that a HOME intent resolves to must equal this
     * app's package. A null resolution compares null with the package name and so gives false.
     */
    fun isDefaultLauncher(context: Context): Boolean {
        if (ATLEAST_Q) {
            val roleManager = context.getSystemService(RoleManager::class.java)
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                return roleManager.isRoleHeld(RoleManager.ROLE_HOME)
            }
        }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return context.packageManager.resolveActivity(home, 0)?.activityInfo?.packageName == context.packageName
    }

    /** Remembers that the app shortcuts popup has been shown once. */
    fun onShortcutsShown(context: Context) {
        // apply writes in the background, but a later read in the same process already sees true
        // from memory.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("dralalio.launcher.key.SHORTCUTS_SHOWN", true).apply()
    }

    /** Launch animation that grows the started activity out of the tapped view. */
    fun makeLaunchOptions(view: View?): Bundle? {
        // Without a view there is no animation, and callers get null.
        view ?: return null
        // Both animations start from the view's full bounds: offset 0,0 with its width and height.
        return if (ATLEAST_MARSHMALLOW) {
            ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.width, view.height).toBundle()
        } else {
            ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
        }
    }

    /**
     * A plain cross-fade built from the platform's fade_in and fade_out animations.
     */
    fun getLaunchOptions(context: Context): Bundle? =
            ActivityOptions.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()
}
