/*
 * Runs purchases from the billing connection through to entitlement updates. On creation it first
 * recomputes entitlements from stored rows, then connects the billing client. Once setup succeeds,
 * it loads the SKU details and the owned purchases of each SKU type. Each purchased item goes
 * through verifyAndStore on the IO dispatcher, one after another; entitlements are then recomputed
 * and purchase listeners told. Entitlement listeners hear only real changes, because Entitlements
 * compares by value.
 */
package unnamed

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.util.BRException
import dralalio.launcher.util.PurchaseVerificationException
import dralalio.launcher.util.logError
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Pending and other non-purchased states read false, so handlePurchases ignores them.
 */
val Purchase.isPurchased get() = purchaseState == Purchase.PurchaseState.PURCHASED

/**
 * Billing and licence hub: reads the store's purchases, has each one verified by the backend, keeps
 * the results in the Purchase table and derives the entitlements from them. Pro is granted only
 * through [EntitlementCalculator], that is by a verified, device-bound backend token.
 * Listeners are called on the main thread.
 */
class PurchaseModel(private val model: LauncherModel) : PurchasesUpdatedListener, BillingClientStateListener {

    interface EntitlementsListener {
        fun onEntitlementsChanged(entitlements: Entitlements)
    }

    interface Listener : EntitlementsListener

    interface PurchaseListener {
        fun onPurchaseStateChanged()
    }

    /**
     * isPro and isPremium both return hasPro, which is true when either product is owned.
     */
    class Entitlements(val proIap: Boolean, val proSub: Boolean, val hasUnverified: Boolean) {
        fun hasPro() = proIap || proSub
        val isPro get() = hasPro()
        val isPremium get() = hasPro()

        override fun equals(other: Any?) =
            other is Entitlements && other.proIap == proIap && other.proSub == proSub && other.hasUnverified == hasUnverified

        /**
         * Each flag has its own bit, so hashes range over 0..7 and agree with equals; proSub alone
         * hashes to 2.
         */
        override fun hashCode() = (if (proIap) 1 else 0) + (if (proSub) 2 else 0) + (if (hasUnverified) 4 else 0)
    }

    /**
     * Pending purchases are enabled, and this model receives purchase updates as the listener.
     */
    private val billingClient = BillingClient.newBuilder(model.context).setListener(this).enablePendingPurchases().build()
    /**
     * The HTTP client is built only when the first verification reaches the backend.
     */
    private val httpClient by lazy { OkHttpClient() }
    private val entitlementsListeners = ArrayList<EntitlementsListener>()
    private val purchaseListeners = ArrayList<PurchaseListener>()
    /**
     * Starts without Pro, so a listener added before the first refresh sees false until
     * refreshEntitlements replaces the value.
     */
    private var current = Entitlements(false, false, false)
    /**
     * Set by any successful verification and never reset in this class.
     */
    private var verificationComplete = false

    /** The failure of the last purchase verification, cleared by a successful one or by [retry]. */
    var lastFailure: PurchaseVerificationException? = null
        private set

    /** The last billing answer that ended a purchase attempt without a purchase. */
    var lastBillingError: BRException? = null
        private set

    val skuDetails = HashMap<Product, SkuDetails>()
    /**
     * Keeps the answer of the last SKU details query so launchPurchase can report it when a
     * product's details never arrived.
     */
    private var skuDetailsResult: BillingResult? = null

    init {
        // Entitlements come from the database first, so stored purchases count before the store is
        // reached.
        model.launch {
            refreshEntitlements()
            billingClient.startConnection(this@PurchaseModel)
        }
    }

    fun currentEntitlements() = current

    val entitlements get() = currentEntitlements()

    /** Card "purchase failed": a verification failed. */
    fun isReady() = lastFailure != null

    /** Card "verification complete": a purchase was verified in this session. */
    fun isLoaded() = verificationComplete

    /**
     * Maps a store SKU back to its product by comparing it with each product's remote config
     * value; returns null when no product matches.
     */
    fun findProduct(id: String): Product? =
        Product.values().firstOrNull { model.remoteConfig.getString(it.configKey) == id }

    /**
     * A listener is kept once however often it is added. With notifyNow it gets the current
     * entitlements at once, even if it was already registered.
     */
    fun addListener(listener: EntitlementsListener, notifyNow: Boolean = true) {
        if (!entitlementsListeners.contains(listener)) entitlementsListeners.add(listener)
        if (notifyNow) listener.onEntitlementsChanged(current)
    }

    fun removeListener(listener: EntitlementsListener) {
        entitlementsListeners.remove(listener)
    }

    fun addEntitlementsListener(listener: EntitlementsListener) = addListener(listener)

    fun addPurchaseListener(listener: PurchaseListener, notifyNow: Boolean = true) {
        if (!purchaseListeners.contains(listener)) purchaseListeners.add(listener)
        if (notifyNow) listener.onPurchaseStateChanged()
    }

    fun removePurchaseListener(listener: PurchaseListener) {
        purchaseListeners.remove(listener)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // A failed setup is only logged, which leaves skuDetails empty and reads no purchases.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            BRException(billingResult).logError()
            return
        }
        querySkuDetails()
        // Each distinct SKU type is queried once, so INAPP and SUBS purchases are read with one
        // call each.
        Product.values().map { it.skuType }.distinct().forEach { type ->
            val result = billingClient.queryPurchases(type)
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // A null purchase list counts as empty.
                handlePurchases(result.purchasesList.orEmpty())
            } else {
                BRException(result.billingResult).logError()
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        // Purchases are read again on the next connection.
    }

    private fun querySkuDetails() {
        // Products are grouped by SKU type because one details query takes a single type.
        Product.values().groupBy { it.skuType }.forEach { (type, products) ->
            val params = SkuDetailsParams.newBuilder().setType(type)
                .setSkusList(products.map { model.remoteConfig.getString(it.configKey) }).build()
            billingClient.querySkuDetailsAsync(params) { result, list ->
                skuDetailsResult = result
                // Details whose SKU matches no product's config value are dropped.
                list?.forEach { details -> findProduct(details.sku)?.let { skuDetails[it] = details } }
                notifyPurchaseListeners()
            }
        }
    }

    /** Starts the store's purchase flow; without the product's store details the store's answer is kept as the error. */
    fun launchPurchase(activity: Activity, product: Product) {
        // skuDetailsResult can still be null here when no details query has answered yet.
        val details = skuDetails[product]
        if (details == null) {
            lastBillingError = BRException(skuDetailsResult)
            notifyPurchaseListeners()
            return
        }
        val result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
        // Only a failed launch is handled here; the outcome of the purchase arrives later through
        // onPurchasesUpdated.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            lastBillingError = BRException(result)
            notifyPurchaseListeners()
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> handlePurchases(purchases.orEmpty())
            // A cancelled purchase is not an error, so lastBillingError keeps its previous value.
            BillingClient.BillingResponseCode.USER_CANCELED -> Unit
            else -> {
                lastBillingError = BRException(billingResult)
                notifyPurchaseListeners()
            }
        }
    }

    /** Verifies the failed purchase again. */
    fun retry() {
        // Returns without doing anything when no verification has failed.
        val purchase = lastFailure?.purchase ?: return
        // The failure is cleared and announced before verifying again, so listeners leave the
        // failed state while the new attempt runs.
        lastFailure = null
        notifyPurchaseListeners()
        handlePurchases(listOf(purchase))
    }

    private fun handlePurchases(purchases: List<Purchase>) {
        val purchased = purchases.filter { it.isPurchased }
        // With nothing purchased no coroutine starts, so entitlements are not refreshed either.
        if (purchased.isEmpty()) return
        model.launch {
            for (purchase in purchased) {
                // Purchases are verified in sequence and each result overwrites lastFailure, so a
                // later success clears an earlier failure in the same batch.
                val failure = withContext(Dispatchers.IO) { verifyAndStore(purchase) }
                if (failure == null) {
                    lastFailure = null
                    verificationComplete = true
                } else {
                    lastFailure = failure
                }
            }
            // Entitlements are recomputed once after the whole batch rather than once per
            // purchase.
            refreshEntitlements()
            notifyPurchaseListeners()
        }
    }

    /** Stores the purchase as owned, then with the backend's token once it is verified. Returns the failure, if any. */
    private fun verifyAndStore(purchase: Purchase): PurchaseVerificationException? {
        val dao = model.database.orderDao()
        // Every stored row is loaded and scanned for this purchase token.
        val known = dao.getPurchases().firstOrNull { it.purchaseToken == purchase.purchaseToken }
        // A purchase that already has a stored token is not verified again and counts as a
        // success.
        if (known?.jwt != null) return null
        // The row is written with flags 0x1 and no token before any network work, so the purchase
        // is recorded even if verification then fails.
        dao.insertPurchase(PurchaseEntity(purchase.purchaseToken, purchase.sku, purchase.purchaseTime, purchase.orderId, null, 0x1))
        return try {
            val credentials = try {
                DeviceVerifier.createIdentity(model.context, model.sharedPreferences)
            } catch (e: IOException) {
                // An IOException while building the device identity is rethrown as a verification
                // failure that carries this purchase.
                throw PurchaseVerificationException(4, purchase, e)
            }
            val jwt = PurchaseVerifier.requestValidJwt(model.json, httpClient, purchase, credentials.deviceId, credentials)
            // On success the row is written again under the same token, now with the jwt and flags
            // 0x3.
            dao.insertPurchase(PurchaseEntity(purchase.purchaseToken, purchase.sku, purchase.purchaseTime, purchase.orderId, jwt, 0x3))
            null
        } catch (e: PurchaseVerificationException) {
            e.logError()
            // The exception is returned rather than thrown, so handlePurchases can keep it in
            // lastFailure for retry.
            e
        }
    }

    private suspend fun refreshEntitlements() {
        // Reading rows and calculating run on the IO dispatcher; the comparison and the listener
        // calls run back in the caller's context.
        val newEntitlements = withContext(Dispatchers.IO) {
            val rows = model.database.orderDao().getPurchases()
            try {
                EntitlementCalculator.calculateEntitlements(this@PurchaseModel, model, rows)
            } catch (e: IOException) {
                // No device identity (no backend key): nothing can be verified.
                e.logError()
                // The fallback grants no Pro; hasUnverified is true when any row has bit 0x1,
                // which rows written with 0x1 and with 0x3 both set.
                Entitlements(false, false, rows.any { (it.flags and 0x1) == 0x1 })
            }
        }
        if (newEntitlements != current) {
            current = newEntitlements
            // Listeners are called from a copy of the list, so one may remove itself during its
            // callback.
            entitlementsListeners.toList().forEach { it.onEntitlementsChanged(newEntitlements) }
        }
    }

    private fun notifyPurchaseListeners() {
        purchaseListeners.toList().forEach { it.onPurchaseStateChanged() }
    }
}
