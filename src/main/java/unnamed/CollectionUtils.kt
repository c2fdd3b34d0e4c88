/*
 * Iterable helpers for reading a known size and choosing the receiver of a set operation.
 */
package unnamed

fun <T> Iterable<T>.collectionSizeOrDefault(default: Int): Int = if (this is Collection<*>) this.size else default

private fun <T> Collection<T>.isLargeArrayList(): Boolean =
    this is ArrayList && size > 2


/**
 * A Set is returned as it is. An ArrayList of 3 or more becomes a HashSet unless source has under
 * 2 elements. A plain Iterable is always copied.
 */
fun <T> Iterable<T>.convertToSetForSetOperationWith(source: Iterable<T>): Collection<T> =
    when (this) {
        is Set -> this
        is Collection -> if (source is Collection && source.size < 2) this else if(isLargeArrayList()) toHashSet() else this
        else -> toHashSet()
    }
