/*
 * Builds a flat list of items for a scrolled list, and puts a header item before the first item of
 * each new section. It also records where each header lands so a scrollbar can jump into the list.
 * Items must reach addHsi in section order, because a header is considered only when an item's
 * section differs from the previous item's. addSection registers sections that have no list
 * position. The sections getter hides the index while the list or the section count is small.
 */
package dralalio.launcher.scrollbar

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.logError
import unnamed.BaseHSI
import unnamed.SectionHeaderHSI

class SectionIndexer(private val mainViewModel: LauncherComponent, val hsiList: MutableList<BaseHSI>) {

    val indexSections: ArrayList<IndexSection> = ArrayList(30)
    /**
     * Both counts include extras: hsiList.size counts header items, and indexSections counts
     * entries from addSection. For example, five items under two headers give size 7, which passes
     * the first test, but only two sections, so the result is empty.
     */
    val sections: List<IndexSection> get() = if (hsiList.size >= 6 && indexSections.size >= 3) indexSections else emptyList()

    private var lastSection: SectionItem? = null

    /**
     * Starting capacity is initialSize + max(30, initialSize), so 10 gives 40 and 100 gives 200.
     */
    constructor(mainViewModel: LauncherComponent, initialSize: Int) : this(mainViewModel, ArrayList<BaseHSI>(initialSize + Math.max(30, initialSize)))

    fun addSection(section: SectionItem) {
        indexSections += IndexSection(section, -1)
    }

    fun addHsi(hsi: BaseHSI) {
        val newSection = hsi.section
        if (lastSection == null || lastSection != newSection) {
            lastSection = newSection
            // sections of type 0 and 2 get no header
            if (newSection.type != 2 && newSection.type != 0) {
                // The header is appended at position hsiList.size, so the recorded index is the
                // position of hsi itself, one past the header. For example, with 4 entries the
                // header goes to 4 and the index is 5.
                val newIndex = IndexSection(newSection, hsiList.size + 1)
                // IndexSection equality is by section only. A section that reappears after another
                // one, or was added by addSection, is logged, and this item is added with no header.
                if (indexSections.contains(newIndex)) {
                    logError(IllegalStateException("Section $newSection already added. hsi: $hsi, lastSection: $lastSection, lastHSI: ${hsiList.lastOrNull()} SectionsSize: ${indexSections.size}, hsiListSize: ${hsiList.size}"))
                } else {
                    indexSections += newIndex
                    hsiList += SectionHeaderHSI(mainViewModel, newSection)
                }
            }
        }
        // The item is appended in every case, whether a header was added, skipped for type 0 or 2,
        // or refused as a duplicate.
        hsiList += hsi
    }

    /**
     * An index of -1 marks entries from addSection. Equality and hashing use only the section, so
     * the contains check in addHsi matches whatever the index is.
     */
    class IndexSection(val section: SectionItem, val index: Int) {
        val isHeader: Boolean get() = index == -1

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is IndexSection) return false
            return section == other.section
        }

        override fun hashCode(): Int {
            return section.hashCode()
        }

        override fun toString(): String {
            return "IndexSection(section=$section)"
        }
    }
}
