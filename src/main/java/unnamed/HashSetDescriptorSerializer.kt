package unnamed

import kotlinx.serialization.SerialDescriptor

/**
 * Descriptor named "kotlin.collections.HashSet".
 */
class HashSetDescriptorSerializer(elementDesc: SerialDescriptor) : h50(elementDesc) {
    /**
     * Fixed serial name, reported whatever element descriptor is passed in.
     */
    override fun b(): String {
        return "kotlin.collections.HashSet"
    }
}
