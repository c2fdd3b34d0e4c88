/*
 * Wraps a failed purchase check together with its response code, the purchase and the underlying
 * cause.
 */
package dralalio.launcher.util

import com.android.billingclient.api.Purchase

class PurchaseVerificationException(
    val responseCode: Int,
    val purchase: Purchase,
    cause: Throwable)
    : Exception("Error code $responseCode" + (cause.message?.let { ": $it" } ?: "No message attached."), cause) {
    // Codes 2, 4 and 7 count as recoverable and 0 as successful. Any other code is neither.
    val isRecoverable = responseCode == 2
            || responseCode == 4
            || responseCode == 7
    val isSuccessful = responseCode == 0
}
