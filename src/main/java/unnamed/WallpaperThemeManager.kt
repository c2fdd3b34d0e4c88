/*
 * Holds the launcher's color scheme and resolves its light, dark and black themes by combining
 * stored mode preferences with flags derived from the current wallpaper. checkWallpaperUpdate runs
 * a WallpaperUpdater on the IO dispatcher and stores its wallpaper id, scheme and dark flags in
 * preferences. It then re-runs applyBackgroundTheme or applyTextTheme only for the flags that
 * changed, and passes the scheme to setColorScheme. The theme resource getters read the
 * useBlackTheme and darkText fields, which these apply methods and the settings dialogs keep
 * current; each dialog writes a mode preference and re-applies the theme at once. The constructor
 * registers for model destruction so the overridable dispose hook runs.
 */
package unnamed

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.IBinder
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.core.ModelDestroyedListener
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.ApplicationUtils
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages the wallpaper colors and the light/dark theme of the app.
 */
open class WallpaperThemeManager(private val host: LauncherModel) : ModelDestroyedListener {
    private val context: Context = host.context
    private val preferences: SharedPreferences = host.sharedPreferences
    /**
     * Property initializers run in order, so preferences is set before this reads it; when
     * fromPreferences returns null, the default scheme is built from the context.
     */
    private var colorScheme: ColorAndWallpaperInfo = ColorAndWallpaperInfo.fromPreferences(preferences) ?: ColorAndWallpaperInfo.createDefault(context)
    /**
     * Holds true only until init, where readUseBlackTheme replaces it with the stored value, which
     * defaults to false.
     */
    private var useBlackTheme = true
    private var darkText = false
    // Seeded with the stored scheme, so observers get a scheme at once and later changes pass the
    // check in setColorScheme.
    private val colorSchemeLiveData = MutableLiveData<ColorAndWallpaperInfo>(colorScheme)
    private val colorSchemeEvents = MutableLiveData<ColorAndWallpaperInfo>()
    private val wallpaperManager: WallpaperManager = WallpaperManager.getInstance(context)

    /**
     * Order matters: useBlackTheme is read first, then both apply methods read the mode
     * preferences, so the night mode and darkText are set before any theme getter is called.
     */
    init {
        host.addModelDestroyedListener(this)
        readUseBlackTheme()
        applyBackgroundTheme()
        applyTextTheme()
    }

    private fun readWallpaperDarkBackground() = preferences.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", false)
    private fun readWallpaperDarkText() = preferences.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", false)
    private fun readWallpaperId() = preferences.getInt("dralalio.launcher.key.WALLPAPER_ID", -1)
    /**
     * Before Android N there is no policy check, so setting a wallpaper counts as always allowed.
     */
    private fun canSetWallpaper() = if (FeatureFlags.ATLEAST_N) wallpaperManager.isSetWallpaperAllowed else true

    private fun applyBackgroundTheme() {
        // Mode 0 follows the wallpaper; the result is an AppCompat night mode
        val nightMode = when (darkBackgroundMode) {
            1 -> AppCompatDelegate.MODE_NIGHT_NO
            2 -> AppCompatDelegate.MODE_NIGHT_YES
            // Example: mode 0 with a light wallpaper gives MODE_NIGHT_FOLLOW_SYSTEM on Android P
            // and later and MODE_NIGHT_NO before P; any mode outside 0 to 2 throws.
            0 -> if (readWallpaperDarkBackground()) AppCompatDelegate.MODE_NIGHT_YES
            else if (FeatureFlags.ATLEAST_P) AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM else AppCompatDelegate.MODE_NIGHT_NO
            else -> throw SwitchCaseException(darkBackgroundMode)
        }
        // The default night mode applies to every AppCompat activity of the process, not only to
        // one screen.
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    /**
     * Updates the dark text flag from the stored text mode.
     */
    private fun applyTextTheme() {
        // Mode 1 forces light text, mode 2 forces dark text and mode 0 takes the stored wallpaper
        // flag; other values throw. Only the field changes here, so callers refresh tasks
        // themselves.
        darkText = when (darkTextMode) {
            1 -> false
            2 -> true
            0 -> readWallpaperDarkText()
            else -> throw SwitchCaseException(darkTextMode)
        }
    }

    fun getSettingsThemeRes() = if (useBlackTheme) R.style.SettingsTheme_Black else R.style.SettingsTheme

    fun getDetailsThemeRes() = if (useBlackTheme) R.style.DetailsTheme_Black else R.style.DetailsTheme

    /**
     * Four styles: the black or regular variant chosen by useBlackTheme, crossed with dark or
     * light text.
     */
    fun getHomeThemeRes() = if (useBlackTheme) {
        if (darkText) R.style.BaseHomeTheme_Extras_Colors_DarkText_Black else R.style.BaseHomeTheme_Extras_Colors_Black
    } else {
        if (darkText) R.style.BaseHomeTheme_Extras_Colors_DarkText else R.style.BaseHomeTheme_Extras_Colors
    }

    /**
     * Read from preferences on each access, so a value written by the dialog is seen at once; the
     * default is 0.
     */
    val darkTextMode: Int
        get() = preferences.getInt("dralalio.launcher.key.DARK_TEXT_MODE", 0)

    fun isDarkText() = darkText

    fun getColorScheme() = colorScheme

    fun getWallpaperManager() = wallpaperManager

    open fun refreshWallpaper() {
        checkWallpaperUpdate(false)
    }

    fun suggestWallpaperDimensions() {
        // Runs on the shared executor; getRealSize includes system decoration areas, so the
        // suggested size is the whole display.
        FeatureFlags.EXECUTOR.execute {
            val winManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val realSize = Point()
            winManager.defaultDisplay
                    .getRealSize(realSize)
            try {
                wallpaperManager.suggestDesiredDimensions(realSize.x, realSize.y)
            } catch (e: SecurityException) {
                ErrorLogger.log(e)
            }
        }
    }

    /**
     * Public so callers can re-read the preference after it changes; the theme getters pick up the
     * new value on their next call.
     */
    fun readUseBlackTheme() {
        useBlackTheme = preferences.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false)
    }

    val darkBackgroundMode: Int
        get() = preferences.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0)

    /**
     * Informs this object about color change.
     *
     * @param scheme New color scheme. Can't be null.
     */
    fun setColorScheme(scheme: ColorAndWallpaperInfo) {
        // True when the live data still shows the previous stored scheme. If updateColorScheme
        // pushed a different scheme in between, the new scheme is stored and posted to
        // colorSchemeEvents, but the live data keeps its value.
        val needUpdate = colorSchemeLiveData.value == colorScheme
        colorScheme = scheme
        colorSchemeEvents.value = scheme
        if (needUpdate) {
            updateColorScheme(scheme)
        }
    }

    fun getColorSchemeLiveData(): MutableLiveData<ColorAndWallpaperInfo> = colorSchemeLiveData

    fun getHost() = host

    fun sendWallpaperTap(token: IBinder, absolutePosition: Point) {
        wallpaperManager.sendWallpaperCommand(token, WallpaperManager.COMMAND_TAP, absolutePosition.x, absolutePosition.y, 0, null)
    }

    fun centerWallpaperOffsets(token: IBinder) {
        try {
            // Sets offsets x 0 and y 0.5; any exception is swallowed.
            wallpaperManager.setWallpaperOffsets(token, 0f, 0.5f)
        } catch (e: Exception) {
        }
    }

    /**
     * Linear search returning the first index of srcValue in the int array resource, or -1 when
     * absent. Example: values [1, 2, 0] and srcValue 0 give 2.
     */
    fun indexOfResourceValue(srcValue: Int, dstValues: Int): Int {
        for ((idx, value) in context.resources.getIntArray(dstValues).withIndex()) {
            if (value == srcValue) {
                return idx
            }
        }
        return -1
    }

    fun checkWallpaperUpdate(force: Boolean) {
        // The old id is read on the calling thread; once withContext returns, the block continues
        // in the host's coroutine context.
        val oldId = readWallpaperId()
        host.launch {
            val updateResult = withContext(Dispatchers.IO) { WallpaperUpdater(this@WallpaperThemeManager, context, force, oldId).run() }
            // A null result means there is nothing to store or apply.
            if (updateResult == null) {
                return@launch
            }
            // The id, the scheme and the changed flags all go into one editor, so they are applied
            // together.
            val prefWriter = preferences.edit()
            prefWriter.putInt("dralalio.launcher.key.WALLPAPER_ID", updateResult.wallpaperId)
            updateResult.colorScheme.writeTo(prefWriter)
            var backgroundChanged = false
            if (readWallpaperDarkBackground() != updateResult.darkBackground) {
                prefWriter.putBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", updateResult.darkBackground)
                backgroundChanged = true
            }
            var textChanged = false
            if (readWallpaperDarkText() != updateResult.darkText) {
                prefWriter.putBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", updateResult.darkText)
                textChanged = true
            }
            // apply updates the in-memory preferences at once, so the apply methods below already
            // read the new wallpaper flags.
            prefWriter.apply()
            if (backgroundChanged) {
                applyBackgroundTheme()
            }
            if (textChanged) {
                applyTextTheme()
                // Only a change of text color reloads the tasks; a background change re-applies
                // the night mode alone. HomeActivity is recreated with the new theme.
                host.tasks.refresh()
            }
            // Runs whether or not either flag changed.
            setColorScheme(updateResult.colorScheme)
        }
    }

    fun getIntArrayItem(position: Int, arrayRes: Int): Int {
        // Throws when position lies outside the array.
        return context.resources.getIntArray(arrayRes)[position]
    }

    /**
     * position is treated as a value, not an index: it is looked up in orderArrayRes, and the
     * index found selects the string. Example: order [2, 0, 1] with position 0 gives index 1, the
     * second string. The typed array is recycled before returning.
     */
    fun getStringArrayItem(position: Int, stringArrayRes: Int, orderArrayRes: Int): String? {
        val stringsArray = context.resources.obtainTypedArray(stringArrayRes)
        val result = stringsArray.getString(indexOfResourceValue(position, orderArrayRes))
        stringsArray.recycle()
        return result
    }

    fun showTextThemeDialog(activity: Activity) {
        val oldValue = darkTextMode
        // The stored mode value is mapped to a row index in the values array to preselect it; the
        // rows and values are matched by position across the two arrays.
        val selectedIndex = indexOfResourceValue(oldValue, R.array.text_theme_mode_value)
        ThemeDialog(activity).apply {
            title(R.string.pref_on_wallpaper_color_mode)
            ListDialogs.showSingle(this, activity.resources.getTextArray(R.array.text_theme_mode_string).toList(), selectedIndex) { _, which, _ ->
                val oldIsDarkText = isDarkText()
                // Tasks are refreshed only when the effective flag flips. Example: going from mode
                // 0 with a light-text wallpaper to mode 1 leaves darkText false, so the preference
                // is written but nothing is refreshed.
                val newValue = getIntArrayItem(which, R.array.text_theme_mode_value)
                if (oldValue != newValue) {
                    preferences.edit().putInt("dralalio.launcher.key.DARK_TEXT_MODE", newValue).apply()
                    applyTextTheme()
                    if (oldIsDarkText != isDarkText()) {
                        host.tasks.refresh()
                    }
                }
            }
            show()
        }
    }

    fun showBackgroundThemeDialog(activity: Activity) {
        val oldValue = darkBackgroundMode
        val selectedIndex = indexOfResourceValue(oldValue, R.array.background_theme_mode_value)
        ThemeDialog(activity).apply {
            title(R.string.pref_background_color_mode)
            // From Android Q on, an extra message built from two string resources is shown above
            // the list.
            if (FeatureFlags.ATLEAST_Q) {
                val colorsNumber = activity.getString(R.string.background_color_several)
                val summary: CharSequence = activity.getString(R.string.background_color_several_summary, colorsNumber)
                message(text = summary)
            }
            // Only the row labels vary by API level; the values array stays the same, so each
            // label array has to keep the same order as the values.
            val titlesRes = when {
                FeatureFlags.ATLEAST_Q -> R.array.background_theme_mode_string_q
                FeatureFlags.ATLEAST_P -> R.array.background_theme_mode_string_p
                else -> R.array.background_theme_mode_string
            }
            ListDialogs.showSingle(this, activity.resources.getTextArray(titlesRes).toList(), selectedIndex) { _, which, _ ->
                val newValue = getIntArrayItem(which, R.array.background_theme_mode_value)
                // No task refresh follows; applyBackgroundTheme only resets the default night
                // mode.
                if (oldValue != newValue) {
                    preferences.edit().putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", newValue).apply()
                    applyBackgroundTheme()
                }
            }
            show()
        }
    }

    /**
     * Empty hook for subclasses, run from onModelDestroyed.
     */
    protected open fun dispose() {}

    override fun onModelDestroyed() {
        dispose()
    }

    /**
     * Public entry that can set the live data to a scheme other than colorScheme; while the two
     * differ, setColorScheme no longer updates the live data.
     */
    fun updateColorScheme(scheme: ColorAndWallpaperInfo) {
        // Equal schemes never reach colorSchemeLiveData.
        if (scheme != colorSchemeLiveData.value) {
            colorSchemeLiveData.value = scheme
        }
    }

    fun openWallpaperPicker(activity: HomeActivity) {
        if (!canSetWallpaper()) {
            Toast.makeText(context, R.string.msg_disabled_by_admin, Toast.LENGTH_SHORT).show()
            return
        }
        // The offset extra (a float, as pickers read it) is 1 in RTL layouts and 0 otherwise.
        val action = Intent(Intent.ACTION_SET_WALLPAPER).putExtra("com.android.launcher3.WALLPAPER_OFFSET", if (FeatureFlags.IS_RTL) 1f else 0f)
        val pickerPackage = context.getString(R.string.wallpaper_picker_package)
        // An empty or uninstalled picker package leaves the intent implicit.
        if (!TextUtils.isEmpty(pickerPackage) && ApplicationUtils.isPackageInstalled(context.packageManager, pickerPackage)) {
            // Send the intent explicitly to the configured wallpaper picker
            action.setPackage(pickerPackage)
        }
        action.sourceBounds = computeSourceBounds(activity)
        val options = ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_in_bottom, R.anim.slide_out_top).toBundle()
        try {
            // NEW_TASK lets the start work from the model's context, which need not be an
            // Activity. If no picker is found, the package is cleared and a chooser is tried; if
            // that also fails, a toast is shown and the failure is logged.
            context.startActivity(action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
        } catch (e: ActivityNotFoundException) {
            try {
                action.setPackage(null)
                context.startActivity(Intent.createChooser(action, context.getString(R.string.wallpaper_button_text)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
            } catch (e1: ActivityNotFoundException) {
                Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
                DebugLog.log("No activity found to handle %s", action.toString())
            }
        }
    }

    companion object {
        fun createInstance(host: LauncherModel): WallpaperThemeManager {
            // Factory that returns the LegacyWallpaperManager subclass when its feature flag is
            // set.
            return if (FeatureFlags.USE_LEGACY_WALLPAPER_MANAGER) LegacyWallpaperManager(host)
            else WallpaperThemeManager(host)
        }

        fun isDarkMode(localContext: Context): Boolean {
            val uiMode = localContext.resources.configuration.uiMode
            // Masks the uiMode night bits, so only UI_MODE_NIGHT_YES counts as dark; "not set"
            // counts as light.
            return (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }

        private fun computeSourceBounds(activity: HomeActivity): Rect {
            // Bounds covering the whole display
            val metrics = DisplayMetrics()
            val wm = activity.windowManager
            wm.defaultDisplay.getMetrics(metrics)
            return Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
    }

}
