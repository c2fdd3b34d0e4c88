package unnamed

import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * Descriptor named "kotlin.String".
 */
object StringSerializer : SerialDescriptor by PrimitiveSerialDescriptor("kotlin.String", PrimitiveKind.STRING)
