// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (firebase-config 19.x API), which no
// registry serves here. It keeps the defaults the app sets and reaches no server: every fetch fails,
// so the active values stay the app's defaults.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, Any>()
    private val active = HashMap<String, String>()
    private var fetched: Map<String, String>? = null

    val info = FirebaseRemoteConfigInfo()

    @Synchronized
    fun setDefaults(defaults: Map<String, Any>) {
        this.defaults.clear()
        this.defaults.putAll(defaults)
    }

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
        info.configSettings = settings
    }

    /** There is no server to fetch from: the task fails, and nothing is fetched. */
    fun fetch(cacheExpirationSeconds: Long): Task<Void> =
        Tasks.forException(FirebaseRemoteConfigException("No remote config server is available (cache expiration ${cacheExpirationSeconds}s)."))

    /** Applies values of a completed fetch; returns whether there were any. */
    @Synchronized
    fun activate(): Task<Boolean> {
        // Nothing here ever sets fetched, so this always gives false, whereas Firebase gives true
        // when newly fetched values are activated.
        val values = fetched ?: return Tasks.forResult(false)
        active.clear()
        active.putAll(values)
        fetched = null
        return Tasks.forResult(true)
    }

    @Synchronized
    fun getString(key: String): String = active[key] ?: defaults[key]?.toString() ?: ""

    @Synchronized
    fun getLong(key: String): Long {
        active[key]?.toLongOrNull()?.let { return it }
        return when (val value = defaults[key]) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    companion object {
        private val defaultInstance by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = defaultInstance
    }
}

class FirebaseRemoteConfigInfo {
    var configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()
        internal set
}

class FirebaseRemoteConfigException(message: String) : Exception(message)
