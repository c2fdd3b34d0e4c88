/*
 * Holds an item's id and kind as the two Room columns id and type, and compares two coordinates by
 * both fields.
 */
package dralalio.launcher.savesystem.sql

import androidx.room.ColumnInfo

/**
 * An item's id (column) and kind (row: 0 app, 1 widget, 2 shortcut).
 */
class PackedCoordinate(@ColumnInfo(name = "id") val column: Int, @ColumnInfo(name = "type") val row: Int) {

    val id: Int
        get() = column
    val type: Int
        get() = row

    /**
     * Row goes above bit 16 and column below it, so row 2 with column 5 gives 131077.
     */
    fun pack(): Int {
        return (row shl 16) + column
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PackedCoordinate) return false

        if (column != other.column) return false
        return row == other.row
    }

    override fun hashCode(): Int {
        return (column + (row shl 12))
    }

    override fun toString(): String = "${column}|${row}"
}
