/*
 * Routes the home activity's result callbacks for the weather location. Each handler checks its
 * request code and success, then asks the weather card, if there is one, to request the location
 * again.
 */
package dralalio.launcher.util

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import dralalio.launcher.core.LauncherComponent

/**
 * Results the home activity gets for the weather's location: the location permission and the
 * location-settings prompt (request code 5403). Either success requests the location again.
 */
object ActivityResultHandler {
    private const val REQUEST_LOCATION_SETTINGS = 5403

    fun onActivityResult(mainViewModel: LauncherComponent, activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_LOCATION_SETTINGS && resultCode == Activity.RESULT_OK) {
            mainViewModel.atAGlanceManager.weather?.requestLocation(activity)
        }
    }

    fun onPermissionsResult(activity: Activity, mainViewModel: LauncherComponent, requestCode: Int, grantResults: IntArray) {
        if (requestCode == LocationPermissions.REQUEST_LOCATION_PERMISSION &&
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            mainViewModel.atAGlanceManager.weather?.requestLocation(activity)
        }
    }

    /** Asks for the location permission the weather card needs. */
    fun onActivityAttached(activity: Activity) {
        // Asks only when the permission is missing; the answer comes back through
        // onPermissionsResult.
        if (!LocationPermissions.has(activity)) LocationPermissions.requestPermission(activity)
    }
}
