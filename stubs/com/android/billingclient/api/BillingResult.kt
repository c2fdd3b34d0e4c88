// Stand-in for Google Play Billing's com.android.billingclient.api.BillingResult (billing 2.x/3.x API),
// which no registry serves here.
package com.android.billingclient.api

class BillingResult private constructor(val responseCode: Int, val debugMessage: String?) {
    class Builder internal constructor() {
        private var responseCode = BillingClient.BillingResponseCode.OK
        /**
         * Null when never set in this stub, unlike the library's BillingResult, which gives an
         * empty debug message.
         */
        private var debugMessage: String? = null

        fun setResponseCode(responseCode: Int) = apply { this.responseCode = responseCode }

        fun setDebugMessage(debugMessage: String?) = apply { this.debugMessage = debugMessage }

        fun build() = BillingResult(responseCode, debugMessage)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
