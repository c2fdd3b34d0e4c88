/*
 * Keeps a wallpaper-derived colour scheme and moves it into and out of SharedPreferences under
 * four keys. fromColors builds a scheme from two colours and a text choice, and createDefault
 * gives a fixed dark scheme. fromPreferences reads back what writeTo stored.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

/** The colour scheme taken from the wallpaper, stored in the preferences. */
data class ColorAndWallpaperInfo(
    val primaryColor: Int,
    val secondaryColor: Int,
    val textColor: Int,
    val isLightBackground: Boolean
) {
    /**
     * Only fills the editor; the caller must still call apply or commit, or nothing is saved.
     */
    fun writeTo(editor: SharedPreferences.Editor) {
        editor.putInt(KEY_PRIMARY, primaryColor)
            .putInt(KEY_SECONDARY, secondaryColor)
            .putInt(KEY_TEXT, textColor)
            .putBoolean(KEY_LIGHT, isLightBackground)
    }

    companion object {
        private const val KEY_PRIMARY = "dralalio.launcher.key.COLOR_PRIMARY"
        private const val KEY_SECONDARY = "dralalio.launcher.key.COLOR_SECONDARY"
        private const val KEY_TEXT = "dralalio.launcher.key.COLOR_TEXT"
        private const val KEY_LIGHT = "dralalio.launcher.key.COLOR_LIGHT_BACKGROUND"

        /** The stored scheme; null when none was stored yet. */
        fun fromPreferences(preferences: SharedPreferences): ColorAndWallpaperInfo? {
            // The primary key alone decides whether a scheme exists, since writeTo puts all four
            // keys together. The defaults below matter only if one of the other keys is missing.
            if (!preferences.contains(KEY_PRIMARY)) return null
            return ColorAndWallpaperInfo(
                preferences.getInt(KEY_PRIMARY, Color.DKGRAY),
                preferences.getInt(KEY_SECONDARY, Color.GRAY),
                preferences.getInt(KEY_TEXT, Color.WHITE),
                preferences.getBoolean(KEY_LIGHT, false)
            )
        }

        /** Dark background with white text, for before any wallpaper was read. */
        fun createDefault(context: Context) = ColorAndWallpaperInfo(Color.DKGRAY, Color.GRAY, Color.WHITE, false)

        /** A scheme from a wallpaper's main colours; dark text goes with a light background. */
        fun fromColors(primaryColor: Int, secondaryColor: Int, darkText: Boolean) =
            ColorAndWallpaperInfo(primaryColor, secondaryColor, if (darkText) Color.BLACK else Color.WHITE, darkText)
    }
}
