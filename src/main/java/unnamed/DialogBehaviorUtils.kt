package unnamed

import android.content.Context

fun getDialogStyle(context: Context, dialogBehavior: DialogBehavior): Int {
    // getStyle receives true when the theme is not dark.
    return dialogBehavior.getStyle(!context.isDarkTheme())
}

/**
 * Light primary text is taken to mean a dark theme.
 */
fun Context.isDarkTheme(): Boolean {
    val primaryColor = ThemeHelper.getColorFromAttr(this, attr = android.R.attr.textColorPrimary)
    return ThemeHelper.isLight(primaryColor)
}
