package dralalio.launcher.savesystem

/**
 * An entity could not be built from what the system or the caller handed in.
 */
class EntityException(message: String) : RuntimeException(message)
