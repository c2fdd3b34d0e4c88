/*
 * Turns purchase records into entitlements. Each record with bit 0x1 set counts toward all items.
 * Those that also have bit 0x2 and a JWT that passes device-bound verification and is not expired
 * count as verified. Verified SKUs are then looked up as products, and the result reports the pro
 * purchase, the pro subscription, and whether any counted item failed verification.
 */
package unnamed

import dralalio.launcher.core.LauncherModel
import dralalio.launcher.util.DeviceIdException
import dralalio.launcher.util.SignatureInvalidException
import dralalio.launcher.util.logError
import dralalio.launcher.util.verifyJwt
import com.auth0.android.jwt.DecodeException
import com.auth0.android.jwt.JWT

object EntitlementCalculator {
    fun calculateEntitlements(
        purchaseModel: PurchaseModel,
        level0: LauncherModel,
        entities: List<PurchaseEntity>,
    ): PurchaseModel.Entitlements {
        CrashReporter.log("calculateEntitlements: $entities")

        val deviceToken = DeviceVerifier.createIdentity(level0.context, level0.sharedPreferences)
        val allItems = ArrayList<String>(entities.size)
        val verifiedItems = ArrayList<String>(entities.size)
        entities.forEach {
            // Records without bit 0x1 are skipped entirely, so a record with only 0x1 set lands in
            // allItems but never in verifiedItems.
            if ((it.flags and 0x1) != 0x1) {
                return@forEach
            }
            allItems.add(it.sku)

            if ((it.flags and 0x2) != 0x2) {
                return@forEach
            }

            val token = it.jwt ?: return@forEach

            try {
                val jwt = JWT(token)
                verifyJwt(jwt, deviceToken)
                // Only tokens that have not expired (allowing an hour of leeway) are counted
                val notExpired = !jwt.isExpired(3600)
                if (notExpired) {
                    verifiedItems.add(it.sku)
                }
            } catch (e: DecodeException) {
                logError(e)
            } catch (e: SignatureInvalidException) {
                logError(e)
            } catch (e: DeviceIdException) {
                // Not logged
            }
        }

        val verifiedProducts = ArrayList<Product>(verifiedItems.size)
        verifiedItems.forEach { p ->
            val product = purchaseModel.findProduct(p)
            if (product == null) {
                logError(IllegalStateException("User bought unknown item"))
                return@forEach
            }
            verifiedProducts.add(product)
        }

        // Holds because each verified SKU was added to allItems first.
        check(allItems.size >= verifiedItems.size)

        // The third flag compares SKU counts, for example 3 counted and 2 verified gives true; an
        // SKU with no known product still counts as verified there.
        return PurchaseModel.Entitlements(
            verifiedProducts.contains(Product.PRO_IAP),
            verifiedProducts.contains(Product.PRO_SUB),
            allItems.size != verifiedItems.size,
        )
    }
}
