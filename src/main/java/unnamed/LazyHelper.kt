package unnamed

/** Lazy values that are only used from one thread. */
object LazyHelper {
    fun <T> lazy(initializer: () -> T): Lazy<T> = kotlin.lazy(LazyThreadSafetyMode.NONE, initializer)
}
