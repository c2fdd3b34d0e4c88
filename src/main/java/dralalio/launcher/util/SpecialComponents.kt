/*
 * Fixed components the launcher handles apart from the others.
 */
package dralalio.launcher.util

import android.content.ComponentName

/** Components the launcher treats specially. */
enum class SpecialComponents(@get:JvmName("componentName") val componentName: ComponentName) {
    /** The launcher's own home activity is not listed among the apps. */
    EXCLUDED(ComponentName("dralalio.launcher", "dralalio.launcher.ui.HomeActivity"));

    /**
     * The property getter is renamed to componentName on the JVM, so it does not clash with this
     * method's signature.
     */
    fun getComponentName() = componentName
}
