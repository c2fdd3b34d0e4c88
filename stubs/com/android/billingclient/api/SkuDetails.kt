// Stand-in for Google Play Billing's com.android.billingclient.api.SkuDetails (billing 2.x/3.x API),
// which no registry serves here.
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)

    val sku: String get() = json.optString("productId")
    val type: String get() = json.optString("type")
    val price: String get() = json.optString("price")
    val title: String get() = json.optString("title")
}

class SkuDetailsParams private constructor(val skuType: String, val skusList: List<String>) {
    class Builder internal constructor() {
        /**
         * Defaults to INAPP in this stub, unlike the library's builder, which throws at build()
         * when no type was set.
         */
        private var skuType = BillingClient.SkuType.INAPP
        private var skus: List<String> = emptyList()

        fun setType(type: String) = apply { skuType = type }

        fun setSkusList(skus: List<String>) = apply { this.skus = ArrayList(skus) }

        fun build() = SkuDetailsParams(skuType, skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(skuDetails ?: throw IllegalArgumentException("SkuDetails must be set"))
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
