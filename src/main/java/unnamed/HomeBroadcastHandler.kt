/*
 * Listens for locale, wallpaper, managed-profile and legacy install-shortcut broadcasts and routes
 * each action to the matching part of the attached LauncherComponent. attach must run first: it
 * stores the component and its context, registers this object for model-destroyed callbacks, and
 * registers one ActionReceiver whose filters depend on FeatureFlags. Every delivered intent goes
 * through handleAction. The receiver reference is the only registration state, and it is cleared
 * by onModelDestroyed or by an explicit unregisterReceiver.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserHandle
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.ModelDestroyedListener
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.SystemStateTracker

/**
 * Handler for the system broadcasts that the launcher registers for.
 */
class HomeBroadcastHandler : ModelDestroyedListener {
    /**
     * Both lateinit fields are set only by attach, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainViewModel: LauncherComponent
    private lateinit var context: Context

    /**
     * Null means nothing is registered. unregisterReceiver relies on this to avoid a second
     * unregister call.
     */
    private var receiver: BroadcastReceiver? = null

    inner class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleAction(context, intent)
        }
    }

    private fun registerReceiver() {
        receiver = ActionReceiver()

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_LOCALE_CHANGED)
        if (!FeatureFlags.wallpaperBroadcastsDisabled) {
            filter.addAction(Intent.ACTION_WALLPAPER_CHANGED)
            filter.addAction("com.google.android.apps.muzei.ACTION_ARTWORK_CHANGED")
        }
        filter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED)
        filter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED)
        if (FeatureFlags.managedProfileSupported) {
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE)
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE)
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_UNLOCKED)
        }
        // The main filter is registered without a permission. The shortcut filter below adds this
        // same receiver a second time.
        context.registerReceiver(receiver, filter)
        if (!FeatureFlags.shortcutInstallDisabled) {
            val shortcutFilter = IntentFilter()
            shortcutFilter.addAction("com.android.launcher.action.INSTALL_SHORTCUT")
            // Only senders that hold the install-shortcut permission reach the receiver through
            // this filter. The null scheduler means delivery runs on the main thread.
            context.registerReceiver(receiver, shortcutFilter,
                "com.android.launcher.permission.INSTALL_SHORTCUT", null)
        }
    }

    fun attach(mainViewModel: LauncherComponent) {
        this.mainViewModel = mainViewModel
        mainViewModel.addModelDestroyedListener(this)
        this.context = mainViewModel.context
        // Drops any receiver left from an earlier attach, so repeated attach calls keep a single
        // registration.
        unregisterReceiver()
        registerReceiver()
    }

    override fun onModelDestroyed() {
        unregisterReceiver()
    }

    fun handleAction(context: Context, intent: Intent) {
        val action = intent.action
        if (action == null) return

        if (action == Intent.ACTION_WALLPAPER_CHANGED || action == "com.google.android.apps.muzei.ACTION_ARTWORK_CHANGED") {
            // check throws IllegalStateException when the flag is set. The filter leaves these
            // actions out in that case, so this fires only on a direct call.
            check(!FeatureFlags.wallpaperBroadcastsDisabled)
            mainViewModel.wallpaperThemeManager.checkWallpaperUpdate(true)
        } else if (action == Intent.ACTION_LOCALE_CHANGED) {
            DebugLog.log("ACTION_LOCALE_CHANGED")
            val systemStateTracker = SystemStateTracker(mainViewModel)
            // The weather reload and the app refresh run only when the tracker reports that the
            // system state has changed.
            if (systemStateTracker.hasSystemStateChanged()) {
                mainViewModel.atAGlanceManager.weather?.let {
                    it.reload()
                }
                RefreshAllAppsTask(mainViewModel, 1)
            }
        } else if (action == Intent.ACTION_MANAGED_PROFILE_REMOVED || action == Intent.ACTION_MANAGED_PROFILE_ADDED) {
            mainViewModel.profileHelper.reload()

            mainViewModel.appUsageTracker.initHome()
        } else if (action == Intent.ACTION_MANAGED_PROFILE_AVAILABLE ||
                action == Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE ||
                action == Intent.ACTION_MANAGED_PROFILE_UNLOCKED) {

            val userHandle = intent.getParcelableExtra<UserHandle>(Intent.EXTRA_USER)
            // Each of the three actions makes at least one of the two flags true. The branch
            // therefore depends only on whether the user extra is present.
            val availabilityChanged = Intent.ACTION_MANAGED_PROFILE_AVAILABLE == action ||
                    Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE == action
            val lockStateChanged = Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE == action ||
                    Intent.ACTION_MANAGED_PROFILE_UNLOCKED == action
            // The profile's apps are reconciled again, so they turn on or off with it.
            if (userHandle != null && (availabilityChanged || lockStateChanged)) {
                mainViewModel.appUsageTracker.initHome()
            }
        } else if (action == "com.android.launcher.action.INSTALL_SHORTCUT") {
            mainViewModel.shortcutHelper.pinLegacyShortcut(intent)
        }
    }

    fun unregisterReceiver() {
        // The local copy lets the nullable property be smart-cast and passed to
        // unregisterReceiver.
        val receiver = receiver
        if (receiver != null) {
            // This one call removes every filter registered for the receiver, including the
            // shortcut filter.
            context.unregisterReceiver(receiver)
            this.receiver = null
        }
    }
}
