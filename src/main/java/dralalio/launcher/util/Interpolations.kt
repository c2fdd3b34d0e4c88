/*
 * Scalar helpers for clamping and linear interpolation.
 */
package dralalio.launcher.util

object Interpolations {
    /**
     * If min exceeds max, the result is always min.
     */
    fun clamp(min: Float, value: Float, max: Float): Float = Math.max(min, Math.min(value, max))
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
    /**
     * Returns the fraction of c between a and b without clamping. Example: a=100, b=300, c=150
     * gives 0.25.
     */
    fun inverseLerp(a: Long, b: Long, c: Long): Float {
        val length = b - a
        if (length == 0L) {
            throw IllegalArgumentException("Can't reverse interpolate with domain size of 0")
        }
        return (c - a).toFloat() / (length).toFloat()
    }
}
