/*
 * Builds the preference screen once, when the object is created, and serves it through adapter.
 * Actions that need an activity read activity at click time, so they work only between attach and
 * detach or destroy and otherwise do nothing. The font entry is a round trip: showFontDialog
 * starts a picker with REQUEST_FONT, the activity returns the Uri to onFontPicked, and
 * onFontChanged refreshes the summary and the home screen. The icon size dialog writes the
 * preference and updates the icon manager directly.
 */
package dralalio.launcher.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import de.Maxr1998.modernpreferences.helpers.categoryHeader
import de.Maxr1998.modernpreferences.helpers.defaultOnClick
import de.Maxr1998.modernpreferences.helpers.onCheckedChange
import de.Maxr1998.modernpreferences.helpers.pref
import de.Maxr1998.modernpreferences.helpers.screen
import de.Maxr1998.modernpreferences.helpers.switch
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.NotificationDotsManager
import dralalio.launcher.ui.WebViewActivity
import dralalio.launcher.util.DialogUtil
import dralalio.launcher.weather.WeatherProvider
import dralalio.launcher.icon.IconLoader
import unnamed.ItemActions
import unnamed.ListDialogs
import unnamed.ThemeDialog

/**
 * The settings list. Switches write the keys the launcher reads into its shared preferences, so
 * the home screen's preference listeners pick up each change; the other entries open the
 * launcher's own choosers, dialogs and pages in the attached activity.
 */
class SettingsScreen(private val mainViewModel: LauncherComponent) {
    /**
     * Set by attach, cleared by detach or destroy; every click handler reads it with ?.let so
     * nothing runs without an activity.
     */
    private var activity: Activity? = null

    /**
     * createScreen runs during construction, so summaries such as the font name and the weather
     * location are taken once; only onFontChanged updates one later.
     */
    val adapter = PreferencesAdapter(createScreen())

    fun attach(activity: Activity) {
        this.activity = activity
    }

    fun detach(activity: Activity) {
        // Identity check: a stale activity detaching must not clear one that attached after it.
        if (this.activity === activity) this.activity = null
    }

    fun destroy() {
        activity = null
    }

    private fun createScreen() = screen(mainViewModel.context) {
        titleRes = R.string.pref_title
        categoryHeader("category_features") {
            titleRes = R.string.pref_category_features
        }
        pref("favorites_widget") {
            titleRes = R.string.pref_favorites_widget
            defaultOnClick {
                ItemActions.show(mainViewModel)
                activity?.finish()
            }
        }
        switch("dralalio.launcher.key.GOOGLE_BUTTON") {
            titleRes = R.string.pref_google_button
        }
        switch("dralalio.launcher.key.WEATHER_ENABLED") {
            titleRes = R.string.pref_weather
        }
        switch("dralalio.launcher.key.USE_METRIC_UNITS") {
            titleRes = R.string.pref_metric_units
            // The default follows WeatherProvider's answer for the current preferences and applies
            // only until the switch has its own stored value.
            defaultValue = WeatherProvider.usesMetricUnits(mainViewModel.sharedPreferences)
            // Disabled while the weather switch is off; the location entry below has the same
            // dependency.
            dependency = "dralalio.launcher.key.WEATHER_ENABLED"
        }
        pref("weather_location") {
            titleRes = R.string.pref_weather_location
            summary = WeatherProvider.getLocationSummary(mainViewModel)
            dependency = "dralalio.launcher.key.WEATHER_ENABLED"
            defaultOnClick {
                activity?.let { mainViewModel.atAGlanceManager.weather?.chooseLocation(it, false) }
            }
        }
        switch("dralalio.launcher.key.SHOW_BATTERY") {
            titleRes = R.string.pref_battery
        }
        switch(NotificationDotsManager.NOTIFICATION_DOTS_PREFERENCE_KEY) {
            titleRes = R.string.pref_notification_dots
            // Dots start enabled; each toggle is also pushed to the notification handler at once,
            // and returning true accepts the new state.
            defaultValue = true
            onCheckedChange {
                mainViewModel.notificationHandler.setDotsEnabled(it)
                true
            }
        }
        switch("sesame_integration") {
            titleRes = R.string.pref_sesame_integration
            // Not stored in preferences; the shortcut helper's Boolean result decides whether the
            // switch takes the new state.
            persistent = false
            onCheckedChange {
                mainViewModel.shortcutHelper.handlePreferenceChange(it, this)
            }
        }
        categoryHeader("category_appearance") {
            titleRes = R.string.pref_category_appearance
        }
        pref("icon_pack") {
            titleRes = R.string.pref_icon_pack
            defaultOnClick {
                activity?.let { mainViewModel.iconProvider.showIconPackDialog(it, mainViewModel) }
            }
        }
        pref("icon_size") {
            titleRes = R.string.pref_icon_size
            defaultOnClick {
                activity?.let { showIconSizeDialog(it) }
            }
        }
        pref("font") {
            titleRes = R.string.pref_font
            summary = mainViewModel.fontManager.fontDisplayName
            defaultOnClick {
                activity?.let { showFontDialog(it) }
            }
        }
        pref("text_color_mode") {
            titleRes = R.string.pref_on_wallpaper_color_mode
            defaultOnClick {
                activity?.let { mainViewModel.wallpaperThemeManager.showTextThemeDialog(it) }
            }
        }
        pref("background_color_mode") {
            titleRes = R.string.pref_background_color_mode
            defaultOnClick {
                activity?.let { mainViewModel.wallpaperThemeManager.showBackgroundThemeDialog(it) }
            }
        }
        pref("wallpaper") {
            titleRes = R.string.wallpaper_button_text
            defaultOnClick {
                // Like the favorites entry, this hands work to the launcher and then finishes the
                // settings activity, if one is attached.
                mainViewModel.tasks.postAction(17)
                activity?.finish()
            }
        }
        switch("dralalio.launcher.key.HIDE_STATUS_BAR") {
            titleRes = R.string.pref_hide_status_bar
        }
        categoryHeader("category_about") {
            titleRes = R.string.pref_category_about
        }
        pref("analytics") {
            titleRes = R.string.pref_analytics
            defaultOnClick {
                // The analytics flag is read at click time, defaulting to false, so the dialog
                // shows the current choice.
                val enabled = mainViewModel.sharedPreferences.getBoolean("dralalio.launcher.key.ANALYTICS", false)
                activity?.let { DialogUtil.showAnalyticsDialog(mainViewModel.eventLogger, it, enabled) }
            }
        }
        pref("feedback") {
            titleRes = R.string.pref_mail
            defaultOnClick {
                activity?.let { DialogUtil.showFeedbackDialog(mainViewModel, it) }
            }
        }
        // Each page opens WebViewActivity with its own type extra through the page helper below.
        page("faq", R.string.pref_faq, WebViewActivity.TYPE_FAQ)
        page("tips", R.string.pref_tips, WebViewActivity.TYPE_TIPS)
        page("licenses", R.string.pref_licenses, WebViewActivity.TYPE_LICENSES)
        page("privacy_policy", R.string.terms_privacy_policy, WebViewActivity.TYPE_PRIVACY_POLICY)
        page("terms_of_service", R.string.terms_terms_of_service, WebViewActivity.TYPE_TERMS_OF_SERVICE)
    }

    /** Font: a font file is picked (the activity hands the result to [onFontPicked]); a custom one can be reset. */
    private fun showFontDialog(activity: Activity) {
        val fonts = mainViewModel.fontManager
        // Without a custom font there is nothing to reset, so the picker opens directly and the
        // dialog is skipped.
        if (!fonts.hasCustomFont) {
            activity.startActivityForResult(fonts.createPickFontIntent(), REQUEST_FONT)
            return
        }
        ThemeDialog(activity).apply {
            title(R.string.pref_font)
            // Two choices, pick at index 0 and reset at index 1, with -1 where the icon size
            // dialog passes its current selection.
            ListDialogs.showSingle(this, listOf(activity.getString(R.string.font_pick), activity.getString(R.string.font_reset)), -1) { _, which, _ ->
                if (which == 0) {
                    activity.startActivityForResult(fonts.createPickFontIntent(), REQUEST_FONT)
                } else {
                    fonts.resetFont()
                    onFontChanged()
                }
            }
            show()
        }
    }

    fun onFontPicked(uri: Uri?) {
        // A null Uri or a failed import leaves the font and its summary unchanged.
        if (uri != null && mainViewModel.fontManager.importFont(uri)) onFontChanged()
    }

    /** The summary shows the new font; home is recreated so its rows take the typeface. */
    private fun onFontChanged() {
        // Looks the entry up in the screen the adapter currently shows; if the key is not there
        // the lookup yields null and only the home screen is refreshed.
        adapter.currentScreen["font"]?.apply {
            summary = mainViewModel.fontManager.fontDisplayName
            requestRebind()
        }
        mainViewModel.tasks.refresh()
    }

    /** Icon size choice: stored as ICON_SIZE_TYPE and applied to the rows at once. */
    private fun showIconSizeDialog(activity: Activity) {
        val icons = mainViewModel.iconManager
        // The default size type comes from resources so the matching option can carry the default
        // label.
        val default = activity.resources.getInteger(R.integer.default_icon_size_type)
        // Six options built from indexes 0 to 5 in order; with a default of 2, the third option
        // gets the default label.
        val options = (0..5).map { IconLoader.IconSizeOption(mainViewModel, it).apply { setUseDefaultLabel(it == default) } }
        ThemeDialog(activity).apply {
            title(R.string.pref_icon_size)
            // The current size type marks the selection, since the option list is in index order.
            ListDialogs.showSingle(this, options.map { it.toString() }, icons.getIconSizeType()) { _, which, _ ->
                val sizeType = options[which].getSizeType()
                // The stored value comes from the chosen option's getSizeType, not from the list
                // position.
                mainViewModel.sharedPreferences.edit().putInt("dralalio.launcher.key.ICON_SIZE_TYPE", sizeType).apply()
                // Order matters: the density is derived from the new size, so iconSize is set
                // first, and rows are notified only after both are updated.
                icons.iconSize = icons.getDimensionForSizeType(sizeType)
                icons.iconDensity = icons.closestDensity(icons.iconSize)
                mainViewModel.homeScreen.notifyItemsChanged()
            }
            show()
        }
    }

    /**
     * Adds a plain entry that starts WebViewActivity with type in INTENT_EXTRA_TYPE, using the
     * attached activity as context; with no activity a click does nothing.
     */
    private fun PreferenceScreen.Appendable.page(key: String, title: Int, type: Int) {
        pref(key) {
            titleRes = title
            defaultOnClick {
                activity?.let {
                    it.startActivity(Intent(it, WebViewActivity::class.java).putExtra(WebViewActivity.INTENT_EXTRA_TYPE, type))
                }
            }
        }
    }

    companion object {
        /**
         * SettingsActivity.onActivityResult matches on this code to route the picked font back to
         * onFontPicked.
         */
        const val REQUEST_FONT = 1
    }
}
