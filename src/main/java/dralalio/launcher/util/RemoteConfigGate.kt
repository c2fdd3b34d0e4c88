/*
 * Decides from remote config whether an update is forced, and opens a download page for the
 * launcher package. isUpdateRequired reads min_version and blacklisted_versions once and caches
 * the answer in this object for the rest of the process. openDownloadLink first tries
 * openInPlayStore, which launches the market intent only on an activity from the
 * com.android.vending package, and only when no such activity resolves does it open the
 * external_download_link URL from the same remote config.
 */
package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.view.View
import dralalio.launcher.core.LauncherComponent
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import unnamed.ErrorToaster

object RemoteConfigGate {
    val instance get() = this

    /**
     * Null until the first isUpdateRequired call; after that every call returns this value without
     * reading remoteConfig again, even when another instance is passed.
     */
    private var cachedUpdateRequired: Boolean? = null

    fun isUpdateRequired(remoteConfig: FirebaseRemoteConfig): Boolean {
        return cachedUpdateRequired
            ?: run {
                val minVersion = remoteConfig.getLong("min_version")
                // A min_version of 0, which getLong also returns for an absent key, makes the
                // answer depend only on whether the clock has passed the fixed millisecond
                // threshold.
                val updateRequired = if (minVersion == 0.toLong()) {
                    System.currentTimeMillis() > 1587574491_000
                } else if (231 >= minVersion) {
                    var versionBlacklisted = false
                    val blacklistedVersions = remoteConfig.getString("blacklisted_versions")
                    if (blacklistedVersions.isNotEmpty()) {
                        try {
                            versionBlacklisted = blacklistedVersions.split(",").map {
                                it.toInt()
                            }.contains(231)
                        } catch (e: NumberFormatException) {
                            // An entry such as " 13" (the space breaks toInt) is reported and
                            // leaves versionBlacklisted false, so a malformed list does not force
                            // an update.
                            ErrorToaster.report(e)
                        }
                    }

                    versionBlacklisted
                } else {
                    // A min_version above 231 always forces an update.
                    true
                }

                cachedUpdateRequired = updateRequired
                updateRequired
        }
    }

    @JvmStatic
    fun openDownloadLink(mainViewModel: LauncherComponent, view: View?) {
        if (!openInPlayStore(mainViewModel.context, view)) {
            val externalDownloadLink = mainViewModel.remoteConfig.getString("external_download_link")
            val intent = ExternalLinks.viewIntent(externalDownloadLink).apply {
                applyDefaultFlags()
                sourceBounds = view?.getScreenBounds()
            }
            val context = mainViewModel.context
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                ErrorToaster.showActivityNotFound(context)
            } catch (e: Exception) {
                ErrorToaster.showAndLog(context, e)
            }
        }
    }

    @JvmStatic
    private fun openInPlayStore(context: Context, view: View?): Boolean {
        val marketIntent = ApplicationUtils.getMarketIntent(context, "dralalio.launcher");
        val pm = context.packageManager
        val list = pm.queryIntentActivities(marketIntent, 0)
        list
            .firstOrNull {
                val installerPackageName = it.activityInfo.applicationInfo.packageName;
                // open in google play store.
                installerPackageName == "com.android.vending"
            }
            ?.let {
                val componentName = ComponentName(
                    it.activityInfo.applicationInfo.packageName,
                    it.activityInfo.name
                )
                try {
                    context.startActivity(
                        marketIntent.apply {
                            applyDefaultFlags()
                            sourceBounds = view?.getScreenBounds()
                            // Pinning the component makes the intent open that market activity
                            // rather than letting the system pick a handler.
                            component = componentName
                        }
                    )
                } catch (e: ActivityNotFoundException) {
                    ErrorToaster.showActivityNotFound(context)
                } catch (e: Exception) {
                    ErrorToaster.showAndLog(context, e)
                }
                // True once a matching activity was found, even if starting it failed, so the
                // caller does not fall back to the external link.
                return true
            }
        return false
    }
}
