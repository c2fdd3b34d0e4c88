/*
 * Answers package questions from ApplicationInfo flags or the PackageManager, and builds an app
 * store intent.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri

object ApplicationUtils {
    /** The app store's page of [packageName]. */
    fun getMarketIntent(context: Context, packageName: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))

    fun isSystemApp(info: ApplicationInfo) = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0

    fun isExternalStorage(info: ApplicationInfo) = (info.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0

    /**
     * An unknown package makes getPackageInfo throw NameNotFoundException, which becomes false;
     * flags 0 asks for no extra data.
     */
    fun isPackageInstalled(packageManager: PackageManager, packageName: String) = try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
