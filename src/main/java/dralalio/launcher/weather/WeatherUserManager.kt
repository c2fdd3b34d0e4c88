/*
 * Talks to the weather service on the user's behalf. getAuthToken reads the stored token from the
 * purchase table when the entitlements include pro. execute runs a request and turns failures into
 * ServerConnectionException, with a flag that tells temporary errors from lasting ones.
 */
package dralalio.launcher.weather

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.ServerConnectionException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * The weather service's side of the user: the launcher token that the purchase login stored, and
 * the calls made with it. Both run off the main thread.
 */
class WeatherUserManager(private val mainViewModel: LauncherComponent) {
    /**
     * Created on the first request and then shared by every later call.
     */
    private val httpClient by lazy { OkHttpClient() }

    /** The stored launcher token of a verified purchase; null without pro. */
    fun getAuthToken(): String? {
        if (!mainViewModel.dataBinder.currentEntitlements().hasPro()) return null
        // The first purchase row that has a token and bit 0x2 set in its flags wins; if no row
        // qualifies, the result is null.
        return mainViewModel.database.orderDao().getPurchases().firstOrNull { it.jwt != null && (it.flags and 0x2) != 0 }?.jwt
    }

    /** A failed connection or a server error is temporary; a refused request is not. */
    @Throws(ServerConnectionException::class)
    fun execute(request: Request): Response {
        val response = try {
            httpClient.newCall(request).execute()
        } catch (e: IOException) {
            throw ServerConnectionException(true, e)
        }
        if (!response.isSuccessful) {
            // Closed here because the caller never receives an unsuccessful response.
            response.close()
            // Codes of 500 and up count as temporary: 503 gives true, while 401 or 404 gives
            // false.
            throw ServerConnectionException(response.code() >= 500, message = "HTTP ${response.code()}")
        }
        return response
    }
}
