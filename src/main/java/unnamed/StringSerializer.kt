package unnamed

/**
 * Descriptor named "kotlin.String".
 */
object StringSerializer : u50("kotlin.String", kotlinx.serialization.m.i)
