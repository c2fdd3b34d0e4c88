package unnamed

import dralalio.launcher.backend.model.common.LoginRequest
import dralalio.launcher.backend.model.common.LoginResponse
import dralalio.launcher.util.PurchaseVerificationException
import dralalio.launcher.util.describePurchase
import dralalio.launcher.util.verifyJwt
import com.android.billingclient.api.Purchase
import com.auth0.android.jwt.JWT
import java.io.IOException
import kotlinx.serialization.SerializationException
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Verifies the validity of a Play Store purchase.
 */
object PurchaseVerifier {

    /**
     * Synchronously sends details about the given purchase over the network to a server, which
     * responds with a JWT proving the validity of the given purchase. This function also verifies
     * the server's response using the provided [DeviceVerifier.DeviceCredentials].
     *
     * @param json The Json object to use for (un)serialization of the request/response
     * @param httpClient The HTTP client to use for making the request
     * @param purchase The purchase to verify
     * @param deviceId A unique identifier to send to the server to identify this device
     * @param purchaseKeys The resolved set of credentials to use to validate the locally-held JWT
     * @throws PurchaseVerificationException if purchase verification failed for any reason
     */
    @Throws(PurchaseVerificationException::class)
    fun requestValidJwt(
            json: kotlinx.serialization.json.Json,
            httpClient: OkHttpClient,
            purchase: Purchase,
            deviceId: String?,
            purchaseKeys: DeviceVerifier.DeviceCredentials
    ): String {
        DebugLog.log("requestValidJwt for purchase: ${purchase.describePurchase()}")

        // The request body is JSON text encoded as UTF-8.
        val requestMediaType = MediaType.get("application/json; charset=utf-8")
        val requestBody = RequestBody.create(
            requestMediaType,
            json.encodeToString(
                LoginRequest.serializer(),
                LoginRequest(
                        purchaseToken = purchase.purchaseToken,
                        skuId = purchase.sku,
                        deviceId = deviceId,
                        keyId = purchaseKeys.keyId
                )
            )
        )
        val purchaseValidateRequest = Request.Builder()
                .url("https://app-backend.example/api/login")
                .post(requestBody)
                .build()
        // Both transport failures and IllegalStateException from the call map to code 0.
        val purchaseValidateResponse = try {
            // Runs on the calling thread and blocks until the response arrives.
            httpClient.newCall(purchaseValidateRequest).execute()
        } catch (e: IOException) {
            throw PurchaseVerificationException(
                    0,
                    purchase,
                    cause = e
            )
        } catch (e: IllegalStateException) {
            throw PurchaseVerificationException(
                    0,
                    purchase,
                    cause = e
            )
        }
        // use closes the response on every path, including the throws inside the when and the
        // parse.
        val purchaseValidateResponseBody = purchaseValidateResponse.use {
            // Only 200 is accepted; 404 maps to code 1 and every other status to code 3.
            when (purchaseValidateResponse.code()) {
                200 -> { /* continue */
                }
                404 -> throw PurchaseVerificationException(
                        1,
                        purchase,
                        cause = RuntimeException("404 - Not found")
                )
                else -> throw PurchaseVerificationException(
                        3,
                        purchase,
                        cause = RuntimeException(
                                "Unhandled HTTP response code: ${purchaseValidateResponse.code()}"
                        )
                )
            }

            // A missing body is code 3, the same as other malformed responses.
            val responseBodyString = purchaseValidateResponse.body()?.string()
                    ?: throw PurchaseVerificationException(
                            3,
                            purchase,
                            cause = RuntimeException("Empty response body")
                    )

            val parsedResponseBody = try {
                json.decodeFromString(
                        LoginResponse.serializer(),
                        responseBodyString
                )
            } catch (e: SerializationException) {
                // Unparseable JSON is reported as code 3, like other bad server replies.
                throw PurchaseVerificationException(
                        3,
                        purchase,
                        cause = e
                )
            }

            parsedResponseBody
        }

        // Server also returns an error that we need to handle
        if (purchaseValidateResponseBody.error != null) {
            throw PurchaseVerificationException(
                    3,
                    purchase,
                    cause = RuntimeException("Server error: ${purchaseValidateResponseBody.error}")
            )
        }

        val launcherJwtString = purchaseValidateResponseBody.token
                ?: throw PurchaseVerificationException(
                        3,
                        purchase,
                        cause = RuntimeException("Token is null")
                )
        // Any failure while decoding the token or checking it against purchaseKeys becomes code 4.
        val parsedLauncherJwt = try {
            val jwt = JWT(launcherJwtString)
            verifyJwt(jwt, purchaseKeys)
            jwt
        } catch (e: Exception) {
            throw PurchaseVerificationException(
                    4,
                    purchase,
                    cause = e
            )
        }

        // Reject expired tokens
        if (parsedLauncherJwt.isExpired(3600L)) {
            throw PurchaseVerificationException(
                    2,
                    purchase,
                    cause = RuntimeException("Token expired")
            )
        }

        // Returns the string as received rather than re-encoding the parsed JWT.
        return launcherJwtString
    }
}
