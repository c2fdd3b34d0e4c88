/*
 * Adds a nullable() extension that never wraps twice: an already nullable serializer is cast back,
 * and any other goes through the library's nullable property.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Returns this serializer if its descriptor is already nullable,
 * otherwise a [NullableSerializer] wrapping it.
 */
public fun <T : Any> KSerializer<T>.nullable(): KSerializer<T?> {
    // An already nullable serializer is returned as is rather than wrapped a second time.
    if (descriptor.isNullable) return this as KSerializer<T?>
    return wrapNullable(this)
}

public fun <T : Any> wrapNullable(actualSerializer: KSerializer<T>): KSerializer<T?> =
    actualSerializer.nullable
