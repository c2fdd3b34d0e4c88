/*
 * Starts Firebase and configures Remote Config on the IO dispatcher. It returns a Deferred that
 * callers await to get the configured instance.
 */
package dralalio.launcher.util

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

object RemoteConfigInitializer {
    private val debug = false
    fun createRemoteConfigAsync(context: Context, coroutineScope: CoroutineScope) =
        coroutineScope.async(Dispatchers.IO) {
            // Must run before getInstance, which relies on the default app this call sets up.
            FirebaseApp.initializeApp(context)
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

            // In-app defaults are served for these keys until fetched values are activated.
            // min_version is a Long, and the other values are strings.
            val defaultConfigMap = HashMap<String, Any>()
            defaultConfigMap["min_version"] = 0L
            defaultConfigMap["blacklisted_versions"] = ""
            defaultConfigMap["external_download_link"] = "https://downloads.example/releases"
            defaultConfigMap["sku_iap"] = "1.iap.pro.lifetime"
            defaultConfigMap["sku_sub"] = "3.sub.pro.yearly"

            firebaseRemoteConfig.setDefaults(defaultConfigMap)
            // debug is a constant false, so developer mode always stays off.
            firebaseRemoteConfig.setConfigSettings(FirebaseRemoteConfigSettings.Builder().also {
                it.setDeveloperModeEnabled(debug)
            }.build())
            return@async firebaseRemoteConfig
        }
}
