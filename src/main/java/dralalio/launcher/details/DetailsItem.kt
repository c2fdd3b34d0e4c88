/*
 * Supplies the details dialog's title and icons, and whether the icon is custom.
 */
package dralalio.launcher.details

import android.graphics.drawable.Drawable

interface DetailsItem {
    val icon: Drawable?
    var iconLoaded: Boolean
    val title: String
    val previewIcon: Drawable?
    val hasCustomIcon: Boolean
}
