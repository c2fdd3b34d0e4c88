package dralalio.launcher.icon

import android.graphics.drawable.Drawable

/**
 * One drawable of an icon pack, identified by its resource id in the pack.
 */
class IconItem(val pack: IconPackBase, val resId: Int) {
    /**
     * The resource entry name, such as "ic_clock", or "" when the pack cannot resolve it.
     */
    val name: String by lazy {
        try {
            pack.resources?.getResourceEntryName(resId) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun loadDrawable(): Drawable? = pack.loadDrawableById(resId)
}
