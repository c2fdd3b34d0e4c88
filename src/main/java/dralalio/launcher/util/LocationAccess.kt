/*
 * Checks and requests coarse location access and reads the last known location. LocationAccess
 * answers whether permission is held and whether a provider is on, and opens the system location
 * settings. LocationPermissions asks for the permission and fetches the last location through the
 * fused provider. In request, each failure path calls back with null rather than throwing to the
 * caller.
 */
package dralalio.launcher.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import com.google.android.gms.location.LocationServices

object LocationAccess {
    /**
     * Only the coarse permission is checked.
     */
    fun hasLocationPermission(context: Context) =
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True when either the network or the GPS provider is on.
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * The settings intent is handed to BinarySearchUtils.startActivity.
     */
    fun openLocationSettings(context: Context) =
        BinarySearchUtils.startActivity(context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}

object LocationPermissions {
    /**
     * Request code passed to requestPermissions; the result arrives in onRequestPermissionsResult
     * carrying this value.
     */
    const val REQUEST_LOCATION_PERMISSION = 5404

    fun has(activity: Activity) = LocationAccess.hasLocationPermission(activity)

    fun requestPermission(activity: Activity) =
        activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION_PERMISSION)

    /** Hands the last known location to [callback], or null without permission or a known location. */
    fun request(activity: Activity, callback: (Location?) -> Unit) {
        if (!has(activity)) {
            callback(null)
            return
        }
        try {
            // The listeners are bound to the activity and are dropped when it stops, so the
            // callback may then never run. A successful task can still carry a null location.
            LocationServices.getFusedLocationProviderClient(activity).lastLocation
                .addOnSuccessListener(activity) { callback(it) }
                .addOnFailureListener(activity) { callback(null) }
        } catch (e: SecurityException) {
            // Covers a permission revoked between the check and the call; the caller then gets
            // null.
            callback(null)
        }
    }
}
