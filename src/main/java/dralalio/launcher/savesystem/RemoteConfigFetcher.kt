/*
 * Fetches remote configuration with a 12-hour cache, or no cache when developer mode is on. When
 * the fetch finishes, a listener activates the fetched values if it succeeded and logs the failure
 * if it didn't.
 */
package dralalio.launcher.savesystem

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import dralalio.launcher.core.LauncherComponent

import unnamed.CrashReporter

object RemoteConfigFetcher {

    fun fetchRemoteConfig(mainViewModel: LauncherComponent) {
        val remoteConfig = mainViewModel.remoteConfig
        val cacheExpiration = if (remoteConfig.info.configSettings.isDeveloperModeEnabled)
            0L // no config cache
        else
            (60 * 60 * 12).toLong() // 12 hours in seconds
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(
            FetchCompleteListener(remoteConfig)
        )
    }

    private class FetchCompleteListener(private val remoteConfig: FirebaseRemoteConfig) :
        OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            if (task.isSuccessful)
                // Fetched values take effect only after activate, so a failed fetch leaves the
                // current values in place.
                remoteConfig.activate()
            else
                CrashReporter.log("Fetch failed")
        }
    }

}
