// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics, which no registry
// serves here. Events are written to the device log while collection is enabled; nothing is sent.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    @Volatile
    private var collectionEnabled = true

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun logEvent(name: String, params: Bundle?) {
        if (collectionEnabled) {
            Log.i("FirebaseAnalytics", "event $name ${params ?: ""}")
        }
    }

    companion object {
        private val defaultInstance by lazy { FirebaseAnalytics() }

        /**
         * The context is ignored here, unlike Firebase, which uses it to set up the instance.
         */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = defaultInstance
    }
}
