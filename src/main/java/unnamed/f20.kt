package unnamed

/**
 * Maps a receiver of type [T] to a value of type [R].
 */
interface f20<T, out R> : d20<R>, Function1<T, R> {
    /**
     * T is invariant and only consumed; R is covariant and only produced.
     */
    operator fun get(value: T): R

    interface a<T, out R> : d20.b<R>, Function1<T, R>

    fun b(): a<T, R>
}
