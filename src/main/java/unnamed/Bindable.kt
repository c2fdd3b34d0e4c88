/*
 * Contract for objects that expose their content and bind to an item.
 */
package unnamed

interface Bindable<T> {
    fun getContent(): Any?
    fun bind(item: Any?)

}
