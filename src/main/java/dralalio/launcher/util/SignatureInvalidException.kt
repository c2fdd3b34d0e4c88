/*
 * Signals a failed signature check, with a message and an optional cause.
 */
package dralalio.launcher.util

class SignatureInvalidException(message: String, cause: Throwable? = null) : Exception(message, cause)
