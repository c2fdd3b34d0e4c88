/*
 * Calls PurchaseVerifier.requestValidJwt against an OkHttpClient whose interceptor answers every
 * request with a given code and body and records each request. Tokens are compact JWTs built here
 * and signed with RS512 by a fresh RSA key pair, whose public half goes into the device
 * credentials the verifier checks against. One test checks the login request and the accepted
 * token; the other maps each kind of failure to the response code carried by
 * PurchaseVerificationException.
 */
package dralalio.launcher.purchase

import android.util.Base64
import com.android.billingclient.api.Purchase
import dralalio.launcher.TestLauncher
import dralalio.launcher.util.PurchaseVerificationException
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.DeviceVerifier
import unnamed.PurchaseVerifier

/**
 * The backend login and the token checks behind it. The backend here is the test's own answer
 * (an interceptor of the client the verifier is handed); tokens are signed with the test's own key pair.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseVerifierTest {
    /**
     * A new key pair for each test instance; a token signed with any other key must fail.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val credentials = DeviceVerifier.DeviceCredentials(keys.public, "device-1", "key-1")
    private val purchase = Purchase("""{"orderId":"GPA.1","productId":"1.iap.pro.lifetime","purchaseToken":"tok-1","purchaseState":0}""", "sig")
    /**
     * Filled by the interceptor; single() below requires exactly one request.
     */
    private val requests = ArrayList<Request>()

    /**
     * The interceptor never calls chain.proceed, so no network is used; a null body becomes an
     * empty one.
     */
    private fun backend(code: Int, body: String?) = OkHttpClient.Builder().addInterceptor(Interceptor { chain ->
        requests.add(chain.request())
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("m")
            .body(ResponseBody.create(MediaType.get("application/json"), body ?: "")).build()
    }).build()

    /**
     * base64url without padding or line breaks, the form used for JWT segments.
     */
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)

    /**
     * did, iss and exp are the claims the failure cases vary; exp is seconds from now, so a
     * negative expSeconds gives a token that has already expired.
     */
    private fun token(did: String = "device-1", iss: String = "launcher-backend", expSeconds: Long = 3600): String {
        val exp = System.currentTimeMillis() / 1000 + expSeconds
        val signed = b64("""{"alg":"RS512","typ":"JWT"}""".toByteArray()) + "." +
            b64("""{"did":"$did","iss":"$iss","exp":$exp}""".toByteArray())
        // Signs the "header.payload" text with the private key; SHA512withRSA matches the RS512
        // header.
        val sig = Signature.getInstance("SHA512withRSA").apply { initSign(keys.private); update(signed.toByteArray()) }.sign()
        return signed + "." + b64(sig)
    }

    private fun verify(client: OkHttpClient) =
        PurchaseVerifier.requestValidJwt(TestLauncher.component().json, client, purchase, credentials.deviceId, credentials)

    /**
     * Returns the exception's code; if verify returns, fail throws, so -1 is never returned.
     */
    private fun code(client: OkHttpClient): Int = try {
        verify(client)
        fail("verification passed")
        -1
    } catch (e: PurchaseVerificationException) {
        e.responseCode
    }

    @Test
    fun loginSendsThePurchaseAndReturnsAValidToken() {
        val jwt = token()
        assertEquals(jwt, verify(backend(200, """{"token":"$jwt"}""")))
        val request = requests.single()
        assertEquals("POST", request.method())
        assertEquals("https://app-backend.example/api/login", request.url().toString())
        // The request body is written into a Buffer so that it can be read as UTF-8 JSON.
        val body = Buffer().also { request.body()!!.writeTo(it) }.readUtf8()
        assertEquals("application/json; charset=utf-8", request.body()!!.contentType().toString())
        for (part in listOf("\"purchaseToken\":\"tok-1\"", "\"skuId\":\"1.iap.pro.lifetime\"", "\"deviceId\":\"device-1\"", "\"keyId\":\"key-1\""))
            assertTrue(body, body.contains(part))
    }

    @Test
    fun refusingBackendAndBadTokensFailWithTheirCodes() {
        // 404 gives 1; a 500, or a 200 without a usable token, gives 3; a token failing its
        // format, device, issuer or signature check gives 4; an expired token gives 2; an
        // IOException gives 0.
        assertEquals(1, code(backend(404, "")))
        assertEquals(3, code(backend(500, "")))
        assertEquals(3, code(backend(200, """{"error":"purchase refused"}""")))
        assertEquals(3, code(backend(200, """{}""")))
        assertEquals(3, code(backend(200, "not json")))
        assertEquals(4, code(backend(200, """{"token":"not-a-token"}""")))
        assertEquals(4, code(backend(200, """{"token":"${token(did = "other-device")}"}""")))
        assertEquals(4, code(backend(200, """{"token":"${token(iss = "someone-else")}"}""")))
        // Replacing the last four base64 characters spoils the signature while the header and
        // payload stay valid.
        val forged = token().dropLast(4) + "AAAA"
        assertEquals(4, code(backend(200, """{"token":"$forged"}""")))
        assertEquals(2, code(backend(200, """{"token":"${token(expSeconds = -7200)}"}""")))
        // The interceptor throws before any response exists, as a failed connection would.
        val offline = OkHttpClient.Builder().addInterceptor(Interceptor { throw IOException("offline") }).build()
        assertEquals(0, code(offline))
    }
}
