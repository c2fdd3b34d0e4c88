package unnamed

/**
 * Adds nothing to BaseItem, so it serves as a blank entry that subclasses may extend.
 */
open class EmptyItem : BaseItem()
