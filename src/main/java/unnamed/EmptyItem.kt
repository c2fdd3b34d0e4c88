package unnamed

/**
 * Holds nothing, so it serves as a blank entry that subclasses may extend.
 */
open class EmptyItem
