/*
 * Base exception for server connection failures. isTemporary simply mirrors isRetryable, and the
 * default message includes the cause's message when one exists.
 */
package dralalio.launcher.util

open class ServerConnectionException(
        val isRetryable: Boolean,
        cause: Throwable? = null,
        message: String = "Server connection exception: ${cause?.message ?: "no cause message"}"
) : Exception(message, cause) {
    val isTemporary get() = isRetryable
}
