/*
 * Each product pairs the remote config key that holds its store id with the billing SKU type it is
 * queried under.
 */
package unnamed

import com.android.billingclient.api.BillingClient

/**
 * The products Pro can be bought as. Their store ids come from the remote config keys.
 */
enum class Product(val configKey: String, val skuType: String) {
    PRO_IAP("sku_iap", BillingClient.SkuType.INAPP),
    PRO_SUB("sku_sub", BillingClient.SkuType.SUBS),
}
