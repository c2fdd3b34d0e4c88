/*
 * Reports whether the device has an internet-capable connection and lets coroutines suspend until
 * one appears. isConnected answers either from network capabilities or from legacy network info,
 * depending on a feature flag. awaitInternetOn returns at once when connected. Otherwise it
 * registers a OneShotNetworkCallback that unregisters itself on the first available network and
 * resumes the caller, on the given looper when one is supplied. The class is itself a
 * NetworkCallback whose onAvailable notifies waitingListeners and then clears them on the main
 * dispatcher.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.ThreadUtils
import dralalio.launcher.util.applyDefaultFlags
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class InternetManager(
    val context: Context,
    private val coroutineScope: CoroutineScope
): ConnectivityManager.NetworkCallback() {
    /**
     * Resolved lazily, so building the manager does not touch the system service until a query or
     * registration needs it.
     */
    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    /**
     * Listeners here are notified once and then dropped, so each one must be added again to hear
     * about a later connection.
     */
    private val waitingListeners by lazy {
        ArrayList<InternetListener>(1)
    }

    /**
     * Open a settings screen that manages WiFi connection
     */
    fun openWifiSettings() {
        // The flag picks between the connectivity panel action and the full WiFi settings screen.
        val intent = Intent(
            if (FeatureFlags.useInternetPanel)
                Settings.Panel.ACTION_INTERNET_CONNECTIVITY
            else
                Settings.ACTION_WIFI_SETTINGS
        )

        // The panel intent gets only NEW_TASK, which startActivity needs when context is not an
        // Activity.
        if (!FeatureFlags.useInternetPanel) {
            intent.applyDefaultFlags(true)
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(intent)
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        // Network callbacks arrive off the main thread, so the work hops to Dispatchers.Main,
        // where the listener list is iterated and cleared.
        coroutineScope.launch {
            withContext(Dispatchers.Main) {
                ThreadUtils.mainThread()
                waitingListeners.forEach {
                    it.onInternetAvailable()
                }
                waitingListeners.clear()
            }
        }
    }

    val isConnected: Boolean
        get() {
            // On the capability path, a null active network or null capabilities yields false.
            return if (FeatureFlags.useNetworkCapabilities) {
                val currentNetwork = connectivityManager.activeNetwork
                val caps = connectivityManager.getNetworkCapabilities(currentNetwork)
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            } else {
                // On the legacy path, only WiFi, mobile and ethernet count; a connected network of
                // any other type, for example Bluetooth, reports false.
                val info = connectivityManager.activeNetworkInfo
                info?.run {
                    listOf(
                        ConnectivityManager.TYPE_WIFI,
                        ConnectivityManager.TYPE_MOBILE,
                        ConnectivityManager.TYPE_ETHERNET
                    ).contains(this.type)
                } ?: false
            }
        }

    /**
     * Must be called on the main thread, and resumption is then posted back to the main looper.
     */
    suspend fun awaitInternet() {
        ThreadUtils.mainThread()
        return awaitInternetOn(Looper.getMainLooper())
    }

    suspend fun awaitInternetOn(looper: Looper?) {
        // Fast path: when already connected, nothing is registered and the caller does not
        // suspend.
        if (isConnected) return

        return suspendCancellableCoroutine { cont ->
            val builder = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

            val request = builder.build()
            // A null looper makes the callback resume the continuation directly on the thread that
            // delivers onAvailable.
            val callback = OneShotNetworkCallback(cont, this, looper)

            connectivityManager.registerNetworkCallback(request, callback)
            // Unregistering can throw IllegalArgumentException when the callback already
            // unregistered itself in onAvailable, so that case is caught here.
            cont.invokeOnCancellation {
                try {
                    connectivityManager.unregisterNetworkCallback(callback)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private class OneShotNetworkCallback(
        private val continuation: CancellableContinuation<Unit>,
        private val manager: InternetManager,
        private val looper: Looper?
    ): ConnectivityManager.NetworkCallback() {
        /**
         * Guards against a second onAvailable delivered before unregistration takes effect, since
         * resuming the continuation twice would throw.
         */
        private var done = false

        override fun onAvailable(network: Network) {
            if (done) return
            // Unregistered before resuming, so no further callbacks reach this one-shot instance.
            manager.connectivityManager.unregisterNetworkCallback(this)

            done = true
            if (looper == null) {
                continuation.resume(Unit)
            } else {
                Handler(looper)
                    .post {
                        continuation.resume(Unit)
                    }
            }
        }
    }

    interface InternetListener {
        fun onInternetAvailable()
    }
}
