// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient (billing 2.x/3.x API),
// which no registry serves here. There is no store on this device: the client connects, but it
// answers unpaid. Billing flows and product queries return BILLING_UNAVAILABLE, and the only
// purchases it reports are the ones a test puts in with [StandInStore.putPurchase].
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

/** The purchases the stand-in store holds. Only a test's own call puts one in. */
object StandInStore {
    private val purchases = ArrayList<Pair<String, Purchase>>()

    @Synchronized
    fun putPurchase(purchase: Purchase, skuType: String = BillingClient.SkuType.INAPP) {
        purchases.add(skuType to purchase)
    }

    @Synchronized
    fun clear() = purchases.clear()

    @Synchronized
    internal fun purchases(skuType: String): List<Purchase> = purchases.filter { it.first == skuType }.map { it.second }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var connected = false

    val isReady: Boolean get() = connected

    /**
     * Connects at once and always reports OK, whereas Play Billing binds to the store's service
     * and reports how that went.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        connected = true
        mainHandler.post { stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, null)) }
    }

    fun endConnection() {
        connected = false
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        if (!connected) Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null)
        else Purchase.PurchasesResult(result(BillingResponseCode.OK, null), StandInStore.purchases(skuType))

    /** There is no product catalogue on this device. */
    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        mainHandler.post {
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.BILLING_UNAVAILABLE, "No store on this device"), null)
        }
    }

    /** Nothing can be bought: the flow ends at once, unpaid. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val unavailable = result(BillingResponseCode.BILLING_UNAVAILABLE, "No store on this device")
        mainHandler.post { listener.onPurchasesUpdated(unavailable, null) }
        return unavailable
    }

    private fun result(code: Int, message: String?) =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        // A no-op here, and build() works without it, while Play Billing's build() throws unless
        // pending purchases were enabled.
        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."))
    }

    companion object {
        /**
         * The context is ignored, while Play Billing uses it to reach the store's service.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
