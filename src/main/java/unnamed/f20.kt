package unnamed

/**
 * Maps a receiver of type [T] to a value of type [R].
 */
interface f20<T, out R> : kotlin.reflect.KProperty<R>, Function1<T, R> {
    /**
     * T is invariant and only consumed; R is covariant and only produced.
     */
    operator fun get(value: T): R

    interface a<T, out R> : kotlin.reflect.KProperty.Getter<R>, Function1<T, R>

    fun b(): a<T, R>
}
