/*
 * Recolours the inner views of the appcompat SearchView, found by their appcompat ids; any part
 * that is missing is skipped.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView

/** The toolbar's search field, coloured after the wallpaper's colour scheme. */
class CustomSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.searchViewStyle
) : SearchView(context, attrs, defStyleAttr) {

    fun setColors(primaryColor: Int, textColor: Int) {
        findViewById<TextView>(androidx.appcompat.R.id.search_src_text)?.apply {
            setTextColor(textColor)
            // Keeps the text colour's RGB and sets alpha to 0x99, so white 0xFFFFFFFF becomes
            // 0x99FFFFFF for the hint.
            setHintTextColor(textColor and 0x00FFFFFF or 0x99000000.toInt())
            highlightColor = primaryColor
        }
        val tint = ColorStateList.valueOf(textColor)
        // The search, close and magnifier icons are all tinted with the text colour.
        listOf(androidx.appcompat.R.id.search_button, androidx.appcompat.R.id.search_close_btn, androidx.appcompat.R.id.search_mag_icon)
            .forEach { id -> findViewById<ImageView>(id)?.imageTintList = tint }
    }
}
