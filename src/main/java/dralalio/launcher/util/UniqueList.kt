/*
 * An ArrayList that skips any element equal to one it already holds. Overwriting by index and
 * indexed bulk insertion throw UnsupportedOperationException.
 */
package dralalio.launcher.util

import java.util.function.UnaryOperator

class UniqueList<E> : ArrayList<E> {
    constructor(initialCapacity: Int) : super(initialCapacity)
    constructor() : super()

    override fun add(element: E): Boolean {
        // contains scans the whole list, so each add is linear in size.
        if (!contains(element)) {
            return super.add(element)
        }
        return false
    }

    /**
     * Returns true if at least one element was added. Duplicates inside elements are dropped after
     * their first copy.
     */
    override fun addAll(elements: Collection<E>): Boolean {
        var added = false;
        elements.forEach {
            val didAdd = add(it)
            if (added != true && didAdd) {
                added = true;
            }
        }
        return added
    }

    val baseSize get() = super.size

    override fun removeAt(index: Int) = removeBaseAt(index)

    override fun replaceAll(operator: UnaryOperator<E>) {
        throw UnsupportedOperationException()
    }

    override fun set(i: Int, obj: E): E {
        throw UnsupportedOperationException()
    }

    override val size: Int
        get() = baseSize

    override fun add(i: Int, obj: E) {
        // A duplicate is ignored silently, so the list does not grow.
        if (!contains(obj)) {
            super.add(i, obj)
        }
    }

    fun removeBaseAt(i: Int) = super.removeAt(i)

    override fun addAll(
        i: Int,
        elements: Collection<E>
    ): Boolean {
        throw UnsupportedOperationException()
    }
}
