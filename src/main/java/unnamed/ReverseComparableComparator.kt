/*
 * Orders comparables descending; reversing it yields the ascending ComparableComparator.
 */
package unnamed

internal object ReverseComparableComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = b.compareTo(a)

    override fun reversed(): Comparator<Comparable<Any>> = ComparableComparator
}
