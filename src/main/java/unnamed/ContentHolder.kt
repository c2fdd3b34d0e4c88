/*
 * Abstract base whose subclasses report a length as a Long.
 */
package unnamed

abstract class ContentHolder {
    abstract fun length(): Long
}
