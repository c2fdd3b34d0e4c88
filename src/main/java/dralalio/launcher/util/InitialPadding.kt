/*
 * Holds immutable left, top, right and bottom padding values that compare by value.
 */
package dralalio.launcher.util

data class InitialPadding(val left: Int, val top: Int, val right: Int, val bottom: Int)
