package unnamed

/**
 * Declares no members; it only combines b20, x10 and a20.
 */
interface TypedHolder<T> : b20, x10, a20
