/*
 * Hands out long IDs built from fixed base offsets for each kind of item, plus two process-wide
 * atomic counters, so concurrent callers still get distinct counter values. Dynamic IDs count up
 * from 262790, which is above every fixed base offset, and sequence IDs count up from 0.
 */
package dralalio.launcher.util

import dralalio.launcher.scrollbar.SectionItem
import java.util.concurrent.atomic.AtomicLong
import unnamed.ItemInfo

/**
 * Handles ID creation for all items:
 * - Contiguous group of IDs for dynamic items (auto-created, counting up)
 * - Static ID per section
 * - Group flag and row/column encoded for grid items
 */
object IdGenerator {

    private val dynamicIdCounter = AtomicLong(262790L)
    private val sequenceCounter = AtomicLong()

    /**
     * Type 3 with a code from 0 to 127 maps to 262528 + code, so code 5 gives 262533. Any other
     * code takes a new dynamic ID on each call, and every other type gives 262400 + type.
     */
    fun getSectionId(section: SectionItem) : Long {
        return when (section.type) {
            3 -> {
                val code = section.code
                if (code in 0..127) {
                    return 262528L + code
                } else nextDynamicId()
            }
            else -> 262400L + section.type
        }
    }

    fun nextDynamicId(): Long {
        return dynamicIdCounter.getAndIncrement()
    }

    fun getDynamicIdList(size: Int): ArrayList<Long> {
        val dynamicIds = ArrayList<Long>(size)
        repeat(size) {
            dynamicIds.add(nextDynamicId())
        }
        return dynamicIds
    }

    /**
     * The column sits in the low 12 bits and the row above them: row 2, column 5 gives 5 + 8192 =
     * 8197. The flagged form ORs in 0x10000, giving 73733.
     */
    fun getItemIdentifier(itemInfo: ItemInfo): Long {
        val pos = itemInfo.info
        return pos.column.toLong() + (pos.row shl 12)
    }

    fun getFlaggedItemId(itemInfo: ItemInfo): Long {
        return (getItemIdentifier(itemInfo) or 0x10000)
    }

    fun nextSequenceId(): Long {
        return sequenceCounter.getAndIncrement()
    }

    fun getShortcutId(shortcutId: Int): Long {
        return 262272L + shortcutId
    }

    fun getWidgetId(widgetId: Int): Long {
        return 262144L + widgetId
    }

    fun getFolderId(folderId: Int): Long {
        return 262656L + folderId
    }

}
