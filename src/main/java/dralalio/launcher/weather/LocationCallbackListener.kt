/*
 * Turns the first location fix from the fused provider into the weather location and then
 * unsubscribes itself, so later fixes are never applied.
 */
package dralalio.launcher.weather

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

/** Takes the first location fix as the weather location, then stops the updates. */
class LocationCallbackListener(
    private val provider: WeatherProvider,
    private val fusedLocationClient: FusedLocationProviderClient
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult?) {
        // A null result or a missing fix returns before unsubscribing, so updates keep running
        // until a real fix arrives.
        val location = result?.lastLocation ?: return
        // Removed before applying, so the listener is already unsubscribed even if applyLocation
        // throws.
        fusedLocationClient.removeLocationUpdates(this)
        provider.applyLocation(location)
    }
}
