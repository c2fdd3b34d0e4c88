package dralalio.launcher.util

import com.android.billingclient.api.h

/**
 * The message falls back to a fixed text when no billing result is given.
 */
class BRException(private val billingResult: h?) : Exception(billingResult?.describe() ?: "Billing result is null") {
    fun isTransient() = (billingResult?.b() ?: false) == 6
            || billingResult?.b() == 2
}
