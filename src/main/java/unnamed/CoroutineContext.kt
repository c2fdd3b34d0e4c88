package unnamed

/**
 * Indexed set of [Element]s, each identified by a unique [Key].
 */
interface CoroutineContext {
    /**
     * Returns the element with the given [key] from this context or `null`.
     */
    operator fun <E : Element> get(key: Key<E>): E?

    /**
     * Accumulates entries of this context starting with [initial] value and applying
     * [operation] from left to right to the current accumulator value and each element of this context.
     */
    fun <R> fold(initial: R, operation: Function2<R, Element, R>): R

    /**
     * Returns a context containing elements from this context and elements from other [context].
     * The elements from this context with the same key as in the other one are dropped.
     */
    operator fun plus(context: CoroutineContext): CoroutineContext = if (context === fz) this else
        context.fold(this) { acc, element ->
            val removed = acc.minusKey(element.key)
            // Folding left to right, each element of context replaces any element in acc with the
            // same key. When nothing else remains, the element alone is the result.
            if (removed === fz) element
            else {
                val interceptor = removed[cz]
                if (interceptor == null) az(removed, element)
                else {
                    // keep the interceptor last in the context
                    val left = removed.minusKey(cz)
                    // When only the cz element remains besides the new one, the pair is the new
                    // element followed by it.
                    if (left === fz) az(element, interceptor)
                    else az(az(left, element), interceptor)
                }
            }
        }

    /**
     * Returns a context containing elements from this context, but without an element with
     * the specified [key].
     */
    fun minusKey(key: Key<*>): CoroutineContext

    /**
     * Key for [elements][Element] in [CoroutineContext]. [E] is a type of element with this key.
     */
    interface Key<E : Element>

    /**
     * An element of the [CoroutineContext]. An element of the coroutine context is a singleton
     * context by itself.
     */
    interface Element : CoroutineContext {
        /**
         * A key of this coroutine context element.
         */
        val key: Key<*>

        /**
         * The cast is unchecked; it holds as long as each key is used only with its own element
         * type.
         */
        @Suppress("UNCHECKED_CAST")
        override operator fun <E : Element> get(key: Key<E>): E? = if (this.key == key) this as E else null

        /**
         * Removing its own key leaves fz; any other key leaves the element unchanged.
         */
        override fun minusKey(key: Key<*>): CoroutineContext = if (this.key == key) fz else this

        /**
         * A single element applies operation exactly once.
         */
        override fun <R> fold(initial: R, operation: Function2<R, Element, R>): R = operation(initial, this)
    }
}
