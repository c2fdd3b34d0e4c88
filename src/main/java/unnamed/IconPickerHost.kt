/*
 * Contract between an icon-pack picker and its screen. It gives the pack to show and a cache keyed
 * by list position, with cacheEnabled telling whether the cache is in use. applyIcon takes the
 * picked drawable.
 */
package unnamed

import android.graphics.drawable.Drawable
import dralalio.launcher.icon.IconPackBase

/**
 * A screen that shows the icons of a pack and applies the one the user picks.
 */
interface IconPickerHost {
    val iconPack: IconPackBase
    val cacheEnabled: Boolean

    fun cacheIcon(position: Int, drawable: Drawable)

    fun getCachedIcon(position: Int): Drawable?

    fun applyIcon(drawable: Drawable)
}
