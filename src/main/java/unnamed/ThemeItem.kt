/*
 * Base for keyed theme items holding display state; equality and hash rest only on the key and
 * exact runtime class, so two subclasses sharing a key are unequal.
 */
package unnamed

import android.graphics.drawable.Drawable

abstract class ThemeItem(val key: String) {
    var iconRes = -1
    var groupId = -1
    var summary: String = ""
    var subtitle: String? = null
    var icon: Drawable? = null
        private set
    var sortOrder = -1
    var isVisible = true

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (this === other) {
            return true
        }
        if (javaClass != other.javaClass) {
            return false
        }
        val obj = other as ThemeItem
        return key == obj.key
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }

    /**
     * Copies every display field, icon included despite its private setter, but never the key, so
     * equality is unchanged.
     */
    fun copyFrom(other: ThemeItem) {
        summary = other.summary
        sortOrder = other.sortOrder
        subtitle = other.subtitle
        groupId = other.groupId
        icon = other.icon
        iconRes = other.iconRes
        isVisible = other.isVisible
    }
}
