/*
 * Turns a billing result that may be null into an exception; when the result is null, the message
 * is a fixed text.
 */
package dralalio.launcher.util

import com.android.billingclient.api.BillingResult

class BRException(private val billingResult: BillingResult?) : Exception(billingResult?.describeBillingResult() ?: "Billing result is null") {
    /**
     * Only response codes 6 and 2 count as transient. A null result equals neither, so it is not
     * transient.
     */
    fun isTransient() = billingResult?.responseCode == 6
            || billingResult?.responseCode == 2
}
