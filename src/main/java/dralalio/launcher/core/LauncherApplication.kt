/*
 * The application detects whether it is debuggable, installs a debug logger and StrictMode only in
 * debuggable builds, and then starts boot. Static companion state holds a BootManager until the
 * first getLauncherComponent call, which blocks to finish boot, caches the component and drops the
 * manager. initialize must run before getLauncherComponent. onTerminate notifies the component's
 * destroy listeners and clears the cached reference.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.StrictMode
import dralalio.launcher.util.applyStrictModeDetections
import dralalio.launcher.util.logError
import unnamed.DebugLog

class LauncherApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        setupDebugMode()
        initialize(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        launcherComponent?.onModelDestroyed()

        // clear the launcherComponent static holder references.
        launcherComponent = null
    }

    private fun setupDebugMode() {
        // Infix and binds tighter than !=, so this tests the masked flag bit against zero.
        debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (!debuggable) {
            return
        }

        DebugLog.install(DebugLog.DebugLogger())
        setupStrictMode()
    }

    private fun setupStrictMode() {
        // All thread violations are detected except disk reads and writes; each one is logged and
        // shown as a dialog, while VM violations are only logged.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().permitDiskReads()
                .permitDiskWrites().penaltyLog().penaltyDialog().build())

        val builder = StrictMode.VmPolicy.Builder()
        applyStrictModeDetections(builder)
        StrictMode.setVmPolicy(builder.penaltyLog().build())
    }

    companion object {
        private var debuggable = false
        private var launcherComponent: LauncherComponent? = null
        private var bootManager: BootManager? = null

        /**
         * @return whether the application was installed as a debuggable build.
         */
        fun isDebuggable(): Boolean {
            return debuggable
        }

        fun initialize(context: Context) {
            // Only launcherComponent is checked, so a second call made before getLauncherComponent
            // builds a new BootManager and replaces the pending one.
            if (launcherComponent != null) {
                logError(RuntimeException("MainViewModel already initialized"))
                return
            }
            val boot = BootManager(context)
            boot.loadConfig()
            bootManager = boot
        }

        /**
         * Either uses an existing [LauncherComponent] instance or creates a new [LauncherComponent]
         * instance if necessary.
         */
        fun getLauncherComponent(context: Context): LauncherComponent {
            if (launcherComponent != null) {
                return launcherComponent!!
            }
            // The manager is released once the component exists, so boot finishes only once while
            // the cached component remains.
            val boot = bootManager!!
            launcherComponent = boot.finishOnMainThread()
            bootManager = null
            return launcherComponent!!
        }
    }
}
