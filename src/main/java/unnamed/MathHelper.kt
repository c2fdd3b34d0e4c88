package unnamed

import kotlin.math.roundToInt

object MathHelper {
    fun round(value: Float): Int = value.roundToInt()
}
