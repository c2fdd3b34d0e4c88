/*
 * Keeps one user-chosen font file in app storage and its display name in shared preferences, and
 * exposes the loaded typeface with the platform default as fallback. The constructor loads any
 * existing file at once, and each successful import or reset reloads it, so the typeface getters
 * match the file on disk after those calls. Import copies the picked document to a temporary file
 * and checks that it parses as a typeface. It then swaps that file in for the current one, keeping
 * the previous file aside until the swap succeeds.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import dralalio.launcher.R
import java.io.File
import java.io.IOException

/**
 * Handles everything related to the custom launcher font:
 * creation, storage and deletion
 */
class FontManager(private val context: Context, private val sharedPreferences: SharedPreferences) {

    /**
     * Null when no file exists or the file fails to load; only reloadFont sets it.
     */
    private var customFont: Typeface? = null

    init {
        reloadFont()
    }

    /**
     * The wildcard type accepts any openable document; importFont checks later whether it is
     * really a font.
     */
    fun createPickFontIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")

    val configFont: Typeface? get() = customFont

    /**
     * Falls back to the default resource only when no name was ever saved; a saved empty string is
     * returned as is.
     */
    private val fontName: String
        get() = sharedPreferences.getString(KEY_CUSTOM_FONT_NAME, null)
                ?: context.getString(R.string.font_name_default)

    /**
     * An empty saved name, which saveFontName writes for a blank source name, shows the fallback
     * resource instead.
     */
    val fontDisplayName: String
        get() = fontName.ifEmpty { context.getString(R.string.font_name_fallback) }

    /**
     * True as soon as the name key exists, even with an empty value; resetFont clears it, since
     * putting null removes the key.
     */
    val hasCustomFont: Boolean get() = sharedPreferences.getString(KEY_CUSTOM_FONT_NAME, null) != null

    val matchingTypeface: Typeface get() = customFont ?: Typeface.DEFAULT

    val typeface: Typeface get() = matchingTypeface

    private val fontFile: File get() = File(context.filesDir, "launcher_font.ttf")

    class FontInfo(val name: String?,val size: Long)

    /**
     * Reads the display name and size from the provider's first row. Returns null for a null or
     * empty cursor, a denied read or any other failure, and logs only that last case.
     */
    private fun queryFontInfo(uri: Uri) : FontInfo? {
        return try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return null
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                val name = cursor.getString(nameIndex)
                val size = cursor.getLong(sizeIndex)
                FontInfo(name, size)
            }
        } catch (e: SecurityException) {
            null
        } catch (e: Exception) {
            logError(e)
            null
        }
    }

    /**
     * Cuts at the first dot, so "My.Font.ttf" becomes "My", not "My.Font".
     */
    private fun stripExtension(name: String) : String {
        return if (name.contains('.')) name.substring(0, name.indexOf('.')) else name
    }

    /**
     * Null or blank names are stored as an empty string rather than removed, so hasCustomFont
     * still reports true.
     */
    private fun saveFontName(fontName: String?) {
        val strippedFontName = when {
            fontName == null || fontName.isBlank() -> ""
            else -> stripExtension(fontName)
        }
        sharedPreferences.edit().putString(KEY_CUSTOM_FONT_NAME, strippedFontName).apply()
    }

    private fun reloadFont() {
        customFont = loadTypeface(fontFile)
    }

    /**
     * A parse that yields Typeface.DEFAULT, or one that throws, counts as failure, so callers get
     * null for any file that is not a usable font.
     */
    private fun loadTypeface(fontFile: File) : Typeface? {
        if (!fontFile.exists()) {
            return null
        }
        try {
            val result = Typeface.createFromFile(fontFile)
            if (result != Typeface.DEFAULT) {
                return result
            }
        } catch (e: RuntimeException) {
            // NOTE The file could not be loaded as a typeface
        }
        return null
    }

    /**
     * Returns false and leaves the current font alone when the metadata query fails, the size
     * exceeds 64 * 1,000,000 = 64,000,000 bytes, the copy fails, or the copy does not load as a
     * typeface.
     */
    fun importFont(uri: Uri) : Boolean {
        val fontInfo = queryFontInfo(uri) ?: return false
        if (fontInfo.size > 64 * FILE_MEGABYTE) return false
        val tmpFile = File(context.filesDir, "launcher_font_tmp.ttf")
        try {
            val fontStream = context.contentResolver.openInputStream(uri) ?: return false
            fontStream.use {
                tmpFile.outputStream().use {
                    fontStream.copyTo(it)
                }
            }
        } catch (e: IOException) {
            // The provider could not open or read the document: the partial copy is dropped.
            tmpFile.delete()
            return false
        }
        val typeface = loadTypeface(tmpFile)
        if (typeface == null) {
            tmpFile.delete()
            return false
        }
        // The current file is moved aside rather than deleted so that it can be put back if the
        // final rename fails. If the move itself fails, null means nothing can be restored.
        val oldFontFile = when {
            fontFile.exists() -> {
                val oldFontFile = File(fontFile.parent, "launcher_font_old.ttf")
                when {
                    fontFile.renameTo(oldFontFile) -> oldFontFile
                    else -> null
                }
            }
            else -> null
        }
        if (!tmpFile.renameTo(fontFile)) {
            // Try to restore the old font file if it exists
            oldFontFile?.renameTo(fontFile)
            tmpFile.delete()
            return false
        }
        // The old file is dropped, the name saved and customFont reloaded only once the new file
        // is in place.
        oldFontFile?.delete()
        saveFontName(fontInfo.name)
        reloadFont()
        return true
    }

    /**
     * Removes the name key and the file; reloadFont then finds no file and sets customFont to
     * null, so typeface falls back to the default.
     */
    fun resetFont() {
        sharedPreferences.edit().putString(KEY_CUSTOM_FONT_NAME, null).apply()
        fontFile.delete()
        reloadFont()
    }

    companion object {
        private const val KEY_CUSTOM_FONT_NAME = "dralalio.launcher.key.CUSTOM_FONT_NAME"
        private const val FILE_MEGABYTE: Long = 1000 * 1000
    }

}
