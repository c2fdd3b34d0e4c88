package dralalio.launcher.savesystem.sql

class PackedCoordinate(private val column: Int, private val row: Int) {

    /**
     * Row goes in the upper 16 bits and column in the lower, so column 3, row 2 packs to 2 * 65536
     * + 3 = 131075.
     */
    fun pack(): Int {
        return (row shl 16) + column
    }

    fun getColumn(): Int = column
    fun getRow(): Int = row

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PackedCoordinate) return false

        if (column != other.column) return false
        return row == other.row
    }

    /**
     * Equal coordinates always give equal hashes, since both fields feed the hash.
     */
    override fun hashCode(): Int {
        return (getColumn() + (getRow() shl 12))
    }

    override fun toString(): String = "${column}|${row}"
}
