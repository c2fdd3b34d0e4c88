package unnamed

import kotlinx.serialization.PrimitiveKind

/**
 * Describes floats by the serial name kotlin.Float and the FLOAT primitive kind.
 */
object FloatSerializer : PrimitiveSerializer<Float>("kotlin.Float", PrimitiveKind.FLOAT)
