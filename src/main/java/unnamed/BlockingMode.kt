/*
 * Two-valued flag marking work as non-blocking or probably blocking.
 */
package unnamed

enum class BlockingMode {
    NON_BLOCKING,

    PROBABLY_BLOCKING
}
