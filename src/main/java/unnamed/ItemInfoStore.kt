package unnamed

import dralalio.launcher.savesystem.sql.PackedCoordinate

interface ItemInfoStore {
    fun clear()
    fun removeRange(column: Int, row: Int)
    fun add(launchEvent: LaunchEvent)
    fun addAll(infoIDList: List<PackedCoordinate>) {
        for (packedCoordinate in infoIDList) {
            removeRange(packedCoordinate.column, packedCoordinate.row)
        }
    }
    /**
     * Both bounds are inclusive and in milliseconds, so an event at endInclusiveMs is returned.
     */
    fun queryRange(startInclusiveMs: Long, endInclusiveMs: Long): Array<LaunchEvent>
    val lastId: Long
}
