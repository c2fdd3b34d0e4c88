package unnamed

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.AttrRes
import androidx.annotation.FontRes
import androidx.annotation.StyleRes

fun ThemeDialog.font(fontId: Int? = null, @StyleRes @AttrRes fontAttr: Int? = null): Typeface? {
    ThemeHelper.validate("font", fontAttr, fontId)
    // fontId wins when both are given; otherwise requireNotNull throws if fontAttr is null.
    if (fontId != null) return loadTypeface(context, fontId)
    val array = context.theme.obtainStyledAttributes(intArrayOf(requireNotNull(fontAttr)))
    try {
        val id = array.getResourceId(0, 0)
        // Resource id 0 means the theme gives no font for the attribute.
        return if (id == 0) null else loadTypeface(context, id)
    } finally {
        array.recycle()
    }
}

private fun loadTypeface(context: Context, @FontRes fontId: Int): Typeface? {
    return try {
        FontLoader.load(context, fontId)
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}
