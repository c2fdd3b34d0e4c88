package unnamed

import kotlinx.serialization.PrimitiveKind
import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.i
import kotlinx.serialization.w

internal fun Json.switchMode(desc: SerialDescriptor): JsonMode = when {
    desc.kind == w.b -> JsonMode.POLY_OBJ
    desc.kind == StructureKind.LIST -> JsonMode.LIST
    // Only primitive keys, or keys of kind w.a, are written as a JSON object.
    desc.kind == StructureKind.MAP -> {
        val keyDescriptor = desc.getElementDescriptor(0)
        val keyKind = keyDescriptor.kind
        if (keyKind is PrimitiveKind || keyKind == w.a) JsonMode.MAP
        else {
            // Other key kinds need allowStructuredMapKeys; with it the map is written as a list,
            // and without it this throws.
            if (!configuration.allowStructuredMapKeys) throw i.a(keyDescriptor)
            JsonMode.LIST
        }
    }
    else -> JsonMode.OBJ
}
