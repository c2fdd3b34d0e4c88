package unnamed

/**
 * An app gone for 14 days (flag 0x200) is removed like one gone for 3 days (flag 0x100).
 */
typealias RemoveDeleteTask = RemoveHideTask
