package dralalio.launcher.backend.model.common

import kotlinx.serialization.modules.SerializersModule

/**
 * The serializers module of the model's Json instance. The backend models are plain
 * @Serializable classes, so no contextual or polymorphic serializer is registered.
 */
fun createSerialModule(): SerializersModule = SerializersModule { }
