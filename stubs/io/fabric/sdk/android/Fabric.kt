// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry serves here. It keeps the kits
// it was started with; nothing is sent anywhere.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

class Fabric private constructor(val context: Context, val kits: List<Kit>) {
    companion object {
        @Volatile
        private var singleton: Fabric? = null

        @JvmStatic
        fun with(context: Context, vararg kits: Kit): Fabric = synchronized(this) {
            // Kits are only stored here, whereas Fabric itself initializes each one.
            singleton ?: Fabric(context.applicationContext ?: context, kits.toList()).also { singleton = it }
        }
    }
}
