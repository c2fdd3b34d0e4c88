/*
 * Top of the model chain LauncherModel, SaveSystemModel, ExtendedLauncherModel, LauncherComponent,
 * where each level adds components built from the shared LaunchConfig. This level adds UI
 * controllers: drag, widgets, icon grid, scrollbar, screens, notification dots and shortcut
 * loading. The init block wires them together in a fixed order once every property exists. The
 * settings screen is created lazily and torn down explicitly.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.details.DetailsManager
import dralalio.launcher.icon.IconPackManager
import dralalio.launcher.notification.NotificationDotsManager
import dralalio.launcher.savesystem.sql.DataBase
import dralalio.launcher.scrollbar.HomeScrollbarController
import dralalio.launcher.settings.SettingsScreen
import dralalio.launcher.widget.WidgetPicker
import unnamed.AtAGlanceManager
import unnamed.DragController
import unnamed.HomeBroadcastHandler
import unnamed.IconGrid
import unnamed.ScreenManager
import unnamed.ShortcutsLoader
import unnamed.ActivityInputReceiver
import unnamed.ScrollbarDragState

class LauncherComponent(config: LaunchConfig) : ExtendedLauncherModel(config) {
    val dragController = DragController(this)
    val widgetHost = WidgetPicker.create(this)
    @JvmField
    var atAGlanceManager = AtAGlanceManager(this)
    @JvmField
    var iconGrid = IconGrid(wallpaperThemeManager)

    @JvmField
    var scrollbar: HomeScrollbarController = HomeScrollbarController()
    @JvmField
    var homeScreen: ScreenManager = ScreenManager(this)
    var detailsManager = DetailsManager()
        private set
    @JvmField
    var broadcastHandler: HomeBroadcastHandler = HomeBroadcastHandler()
    @JvmField
    var notificationHandler: NotificationDotsManager = NotificationDotsManager(this)
    @JvmField
    var shortcutsLoader = ShortcutsLoader()
    val iconProvider = IconPackManager(this)
    val scrollbarDragState = ScrollbarDragState()
    val activityInputReceiver = ActivityInputReceiver(this)
    private var settingsScreen: SettingsScreen? = null

    /**
     * Carries the three boot results together with the context; database is pulled out of the
     * snapshot so models can reach it directly.
     */
    class LaunchConfig(
        val context: Context,
        val sharedPreferences: SharedPreferences,
        val remoteConfig: com.google.firebase.remoteconfig.FirebaseRemoteConfig,
        val preQueriedDb: LauncherSnapshot
    ) {
        val database: DataBase = preQueriedDb.database
    }

    /**
     * Declared after all properties, so every controller exists before the attach calls; screens
     * are initialised before the scrollbar attaches and before the home screen refreshes.
     */
    init {
        homeScreen.initScreens()
        scrollbar.attach(this)
        shortcutsLoader.attach(this)
        detailsManager.attach(this)
        // Feeds the current hide-scrollbar value back through its setter so the stored setting is
        // applied at startup.
        scrollbar.setHideScrollbarInHome(scrollbar.getHideScrollbarInHome())
        homeScreen.refresh(this)
        dragController.initialize()
        broadcastHandler.attach(this)
    }

    /**
     * Creates the screen on first use and caches it; after closeSettings clears the cache, the
     * next call builds a new instance.
     */
    fun getSettingsScreen(): SettingsScreen {
        return settingsScreen ?: run {
            return SettingsScreen(this).also {
                settingsScreen = it
            }
        }
    }

    fun closeSettings() {
        settingsScreen?.apply {
            destroy()
        }
        settingsScreen = null
    }
}
