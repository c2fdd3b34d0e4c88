/*
 * Map that also offers a lookup returning a non-nullable value per key.
 */
package unnamed

private interface LookupMap<K, V> : Map<K, V> {

    fun lookup(key: K): V
}
