package unnamed

import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * Serial descriptor for primitive floats, delegating every member to a FLOAT descriptor named
 * kotlin.Float.
 */
object FloatSerializer : SerialDescriptor by PrimitiveSerialDescriptor("kotlin.Float", PrimitiveKind.FLOAT)
