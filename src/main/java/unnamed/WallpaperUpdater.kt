/*
 * Computes a theme Result from the system wallpaper: its id, a colour scheme, and dark-background
 * and dark-text hints. run compares the wallpaper id with oldId to skip work. It then takes
 * WallpaperColors from the system or, failing that, from the decoded bitmap. Without colours it
 * returns the default scheme with both hints false.
 */
package unnamed

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import dralalio.launcher.util.FeatureFlags

/**
 * Reads the current wallpaper's id and colours (off the main thread). [run] gives null when the id
 * is unchanged and no update is forced.
 */
class WallpaperUpdater(
    private val manager: WallpaperThemeManager,
    private val context: Context,
    private val force: Boolean,
    private val oldId: Int
) {
    class Result(val wallpaperId: Int, val colorScheme: ColorAndWallpaperInfo, val darkBackground: Boolean, val darkText: Boolean)

    fun run(): Result? {
        val wallpaperManager = manager.getWallpaperManager()
        /**
         * Before N there is no wallpaper id, so -1 is used. With an oldId of -1 as well, only
         * force then causes an update.
         */
        val wallpaperId = if (FeatureFlags.ATLEAST_N) wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM) else -1
        if (!force && wallpaperId == oldId) return null
        val colors = readColors(wallpaperManager)
            ?: return Result(wallpaperId, ColorAndWallpaperInfo.createDefault(context), false, false)
        /**
         * Hints are read only from API 31; on earlier systems darkText and darkBackground are both
         * false.
         */
        val hints = if (Build.VERSION.SDK_INT >= 31) colors.colorHints else 0
        val darkText = (hints and WallpaperColors.HINT_SUPPORTS_DARK_TEXT) != 0
        val darkBackground = (hints and WallpaperColors.HINT_SUPPORTS_DARK_THEME) != 0
        val primary = colors.primaryColor.toArgb()
        /**
         * When there is no secondary colour, the primary serves as both colours.
         */
        val scheme = ColorAndWallpaperInfo.fromColors(primary, colors.secondaryColor?.toArgb() ?: primary, darkText)
        return Result(wallpaperId, scheme, darkBackground, darkText)
    }

    /** The system's colours of the wallpaper, else those computed from its bitmap; null before O_MR1. */
    private fun readColors(wallpaperManager: WallpaperManager): WallpaperColors? {
        if (!FeatureFlags.ATLEAST_OREO_MR1) return null
        try {
            // A null answer from the system also falls through to reading the bitmap.
            wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)?.let { return it }
        } catch (e: RuntimeException) {
            // No wallpaper service to ask: the bitmap is read instead.
        }
        val bitmap = try {
            // use closes the descriptor after decoding. A missing file or a failed decode ends in
            // null.
            wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM)?.use { BitmapFactory.decodeFileDescriptor(it.fileDescriptor) }
        } catch (e: SecurityException) {
            null
        } ?: return null
        return WallpaperColors.fromBitmap(bitmap)
    }
}

/** The theme manager of systems before O_MR1, which give no wallpaper colours. */
class LegacyWallpaperManager(host: dralalio.launcher.core.LauncherModel) : WallpaperThemeManager(host)
