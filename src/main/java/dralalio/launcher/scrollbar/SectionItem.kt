package dralalio.launcher.scrollbar

import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan

class SectionItem(val type: Int, val name: CharSequence = "", val code: Int = 0) : Comparable<SectionItem> {

    fun loadIcon(scrollManager: HomeScrollbarController): Drawable {
        return scrollManager.getSectionDrawable(this.type)
    }

    /**
     * Sorts by type, then by code, which holds a char section's code point, so letters
     * sort by code point.
     */
    override fun compareTo(other: SectionItem): Int {
        val cmp = type - other.type
        if (cmp == 0) return code - other.code
        return cmp
    }

    // The displayed name is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SectionItem) return false
        return type == other.type && code == other.code
    }

    override fun hashCode(): Int {
        return type * 31 + code
    }

    override fun toString(): String {
        return if (type == 3) "char section: $name" else "section type: $type"
    }

    companion object {
        fun ofChar(label: CharSequence): SectionItem {
            // The label must not be empty, or codePointAt throws.
            val codePoint = Character.codePointAt(label, 0)
            // A character outside the BMP is a surrogate pair, so label[0] alone would be half of
            // it and both chars are taken.
            val sectionTitle = if (Character.isBmpCodePoint(codePoint)) label[0].toString() else String(Character.toChars(codePoint))
            // The code point is what equality, hashing and ordering use. The name is
            // ignored.
            return SectionItem(3, sectionTitle, codePoint)
        }

        fun ofType(type: Int, string: String): SectionItem {
            val ssb = SpannableStringBuilder()
            // The label is shown at 80% of the surrounding text size.
            ssb.append(string, RelativeSizeSpan(0.8f), 0)
            return SectionItem(type, ssb)
        }
    }
}
