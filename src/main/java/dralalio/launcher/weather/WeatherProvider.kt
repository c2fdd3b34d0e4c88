/*
 * Keeps a weather forecast for one saved location and turns it into a short preview (temperature
 * and icon) for the at-a-glance area. At start it loads a cached JSON reply from the app cache
 * directory. On each show it checks two clocks: the preview is rebuilt after 15 minutes, and the
 * server is asked again once lastConnectTime has passed. A fetch reads latitude and longitude from
 * shared preferences, calls the weather endpoint with a bearer token, parses the reply and writes
 * it back to the cache. The location is picked by the user through dialogs, a device location fix
 * or a geocoder search, and saved to the same preferences, whose change listener then clears the
 * cache and fetches again.
 */
package dralalio.launcher.weather

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.BinarySearchUtils
import dralalio.launcher.util.LocationPermissions
import dralalio.launcher.util.RemoteConfigGate
import dralalio.launcher.util.ServerConnectionException
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ThemedDrawable
import dralalio.launcher.util.getLongName
import dralalio.launcher.util.getShortName
import dralalio.launcher.util.logError
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request
import unnamed.AtAGlanceManager
import unnamed.ErrorToaster
import unnamed.HomeLifecycle
import unnamed.ThemeDialog
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Listens to home-screen visibility (onShow) and to preference changes. Both registrations happen
 * in init only after the cache read finishes, and onDestroy removes them and cancels any running
 * fetch.
 */
class WeatherProvider(
    private val atAGlanceManager: AtAGlanceManager,
    val mainViewModel: LauncherComponent
) : HomeLifecycle.VisibilityListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private val context = mainViewModel.context
    private val userManager = WeatherUserManager(mainViewModel)

    /**
     * Floats as stored in preferences; an instance exists only when neither value is the -1 marker
     * checked in loadLocation.
     */
    private class Coordinates(val latitude: Float, val longitude: Float)

    /**
     * Setting weatherData always rebuilds the preview at the current time, so assigning null
     * clears the preview too.
     */
    var weatherData: WeatherData? = null
        set(value) {
            field = value
            preview = value?.toPreview(System.currentTimeMillis())
        }
    var preview: WeatherPreview? = null
        /**
         * Every assignment pushes the next rebuild 15 minutes out and notifies at-a-glance
         * listeners, even when the new value is null or unchanged.
         */
        private set(value) {
            field = value
            nextUpdateTime = System.currentTimeMillis() + 15 * 60_000L /*15 minutes*/
            atAGlanceManager.notifyListeners()
        }
    /**
     * Epoch ms after which onTimeTick rebuilds the preview; the initial 0 makes the first tick
     * rebuild it.
     */
    private var nextUpdateTime = 0L
    /**
     * Holds a deadline in epoch ms: a new server fetch is allowed once the clock passes it.
     */
    private var lastConnectTime = 0L
    /**
     * True while a fetch coroutine runs, so ticks in the meantime don't start a second one.
     */
    private var connecting = false
    private var connectJob: Job? = null

    /**
     * The cache is read on the IO dispatcher, and listeners are registered only afterwards, so no
     * tick can fetch before the cached data is in place.
     */
    init {
        mainViewModel.launch {
            val cachedWeatherData = withContext(Dispatchers.IO) {
                readCache()
            }
            if (cachedWeatherData != null) {
                weatherData = cachedWeatherData
            }
            // Example: cached data updated at 10:00 holds the next fetch until 12:00. With no
            // cache the value is 0, so the first tick fetches at once.
            lastConnectTime = weatherData?.let { it.lastUpdate + 2 * 60L * 60_000L/*2 hours*/ } ?: 0L
            mainViewModel.tasks.addLifecycleListener(this@WeatherProvider)
            mainViewModel.sharedPreferences.registerOnSharedPreferenceChangeListener(this@WeatherProvider)
            // Runs one tick right away instead of waiting for the first onShow.
            onTimeTick(System.currentTimeMillis())
        }
    }

    private fun refreshAtAGlance() {
        mainViewModel.homeScreen.getHomeScreen().infoManager.updateHsiForType(12)
    }

    /**
     * Drops the data first, which also clears the preview, then deletes the cache file off the
     * main thread. connectToServer runs only after the delete, so a fresh reply can't be removed
     * by it.
     */
    private fun clearCache() {
        weatherData = null
        mainViewModel.launch {
            withContext(Dispatchers.IO) {
                File(context.cacheDir, "weather").delete()
            }
            connectToServer()
        }
    }

    /**
     * Cancels any fetch, refreshes the at-a-glance item once more, then unregisters both listeners
     * that init added.
     */
    fun onDestroy() {
        connectJob?.cancel()
        refreshAtAGlance()
        mainViewModel.tasks.removeLifecycleListener(this)
        mainViewModel.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    fun reload() {
        clearCache()
    }

    override fun onShow(time: Long) {
        onTimeTick(time)
    }

    /**
     * Runs two independent checks. The preview is rebuilt from the existing data at most every 15
     * minutes, and a fetch starts when the connect deadline has passed and none is running.
     * Example: at 12:05, with nextUpdateTime 12:00 and lastConnectTime 12:30, only the preview is
     * rebuilt.
     */
    private fun onTimeTick(time: Long) {
        if (time > nextUpdateTime) {
            // Set before the preview assignment, whose setter moves it again by the same 15
            // minutes.
            nextUpdateTime = time + 15 * 60_000L /*15 minutes*/
            preview = weatherData?.toPreview(time)
        }
        if (time > lastConnectTime && !connecting) {
            connectToServer()
        }
    }

    /**
     * A value of -1 for either coordinate means no location, which is what clearLocation writes. A
     * real place at exactly -1 latitude or longitude therefore reads as unset.
     */
    private fun loadLocation(): Coordinates? {
        val sharedPreferences = mainViewModel.sharedPreferences
        val latitude = sharedPreferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", -1f)
        val longitude = sharedPreferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", -1f)
        return if (latitude != -1f && longitude != -1f) {
            Coordinates(latitude, longitude)
        } else {
            null
        }
    }

    /**
     * Re-parses the cached text so the current metric setting is applied. If the cache is missing
     * or stale, the current data is kept unchanged.
     */
    private fun reloadCache() {
        mainViewModel.launch {
            withContext(Dispatchers.IO) {
                readCache()
            }?.let {
                weatherData = it
            }
        }
    }

    /**
     * Returns null when the file is missing, older than 12 hours (it is deleted then), unreadable
     * or unparsable. The file's modification time is passed as lastUpdate, so the data's age
     * counts from when the reply was written.
     */
    private fun readCache(): WeatherData? {
        val cacheFile = File(context.cacheDir, "weather")
        if (!cacheFile.exists()) {
            return null
        }
        val lastModified = cacheFile.lastModified()
        val now = System.currentTimeMillis()
        // Example: a file written at 08:00 is still read at 19:59 but deleted at 20:01.
        if (now > lastModified + 12 * 60L * 60_000L /*12 hours*/) {
            cacheFile.delete()
            return null
        }
        try {
            val fileText = FileInputStream(cacheFile).use {
                InputStreamReader(it, Charsets.UTF_8).use {
                    it.readText()
                }
            }
            return parseWeather(fileText, lastModified)
        } catch (e: Exception) {
            ErrorToaster.log(e)
        }
        return null
    }

    /**
     * With no saved location it only refreshes the at-a-glance item and leaves the deadline as it
     * was, so a later tick tries again. When the remote config gate reports that an update is
     * required, it does nothing.
     */
    private fun connectToServer() {
        val coordinates = loadLocation()
        if (coordinates == null) {
            refreshAtAGlance()
            return
        }
        if (RemoteConfigGate.isUpdateRequired(mainViewModel.remoteConfig)) {
            return
        }
        // The flag is set before launch so ticks during the fetch don't start another one; any
        // earlier job is cancelled first.
        connecting = true
        connectJob?.cancel()
        connectJob = mainViewModel.launch {
            // An error left after the last try ends this fetch like one without a result.
            val weatherData = try { withContext(Dispatchers.IO) {
                // Up to 10 attempts through the retry helper. A missing token or a non-temporary
                // server error makes the block return null, which means no data rather than an
                // exception.
                BinarySearchUtils.retry<WeatherData?>(10, shouldRetry = {
                    true
                }) {
                    BinarySearchUtils.assertNotMainThread()
                    // Each attempt first waits on the internet manager before asking for a token.
                    mainViewModel.internetManager.awaitInternetOn(null)
                    val authToken = userManager.getAuthToken()
                    if (authToken == null) {
                        return@retry null
                    }
                    // The coordinates are the floats from preferences, and the language is fixed
                    // to English.
                    val request = Request.Builder()
                        .url(
                            "${serverUrl(mainViewModel.sharedPreferences)}/api/weather?" +
                                    "lat=${coordinates.latitude}&" +
                                    "long=${coordinates.longitude}&" +
                                    "lang=en"
                        )
                        .header("Authorization", "Bearer $authToken")
                        .build()
                    // Temporary server errors are rethrown so the retry helper sees them; any
                    // other server error ends this attempt with no response.
                    val response = try {
                        userManager.execute(request)
                    } catch (e: ServerConnectionException) {
                        if (e.isTemporary) {
                            throw e
                        }
                        null
                    }
                    // Only a reply that parses is cached, stamped with the current time. A missing
                    // body becomes an empty string, which fails to parse and gives null.
                    response?.use {
                        val weatherString = it.body()?.string() ?: ""
                        parseWeather(weatherString, System.currentTimeMillis())?.also {
                            writeCache(weatherString)
                        }
                    }
                }
            } } catch (e: ServerConnectionException) {
                e.logError()
                null
            }
            // The rest runs on the main thread. The result, even null, replaces weatherData, so a
            // failed fetch clears the shown data. In either case the next fetch is held back 2
            // hours.
            BinarySearchUtils.assertMainThread()
            this@WeatherProvider.weatherData = weatherData
            connecting = false
            lastConnectTime = System.currentTimeMillis() + 2 * 60L * 60_000L /*2 hours*/
        }
    }

    /**
     * Decodes leniently and ignores unknown keys, then configures the data with the current unit
     * setting and the given update time. Any error is logged and yields null.
     */
    private fun parseWeather(weatherString: String, lastUpdate: Long): WeatherData? {
        return try {
            Json { ignoreUnknownKeys = true; isLenient = true }.decodeFromString(WeatherData.serializer(), weatherString)
                .also {
                    it.configure(
                        usesMetricUnits(mainViewModel.sharedPreferences),
                        lastUpdate
                    )
                }
        } catch (e: Exception) {
            e.logError()
            null
        }
    }

    /**
     * Overwrites the cache file with the raw reply text; its modification time becomes the age
     * that readCache checks. Errors are logged, not thrown.
     */
    private fun writeCache(weatherString: String) {
        val cacheFile = File(context.cacheDir, "weather")
        try {
            BufferedWriter(OutputStreamWriter(FileOutputStream(cacheFile), Charsets.UTF_8)).use {
                it.write(weatherString)
            }
        } catch (e: Exception) {
            ErrorToaster.log(e)
        }
    }

    /**
     * Only the longitude key triggers a refetch. saveLocation writes the name, latitude and
     * longitude together, so a new place is picked up here only when its longitude differs. A unit
     * change re-parses the cache without a network call.
     */
    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences,
        key: String?
    ) = when (key) {
        "dralalio.launcher.key.WEATHER_LOCATION_LONG" -> {
            clearCache()
            refreshAtAGlance()
        }
        "dralalio.launcher.key.USE_METRIC_UNITS" -> {
            reloadCache()
        }
        else -> {
        }
    }

    override fun onHide() {
    }

    fun hasLocation(): Boolean {
        return loadLocation() != null
    }

    /**
     * Writes the -1 markers and a null name. If the longitude changes, the listener clears the
     * cache, and connectToServer then finds no location and only refreshes.
     */
    fun clearLocation() {
        saveLocation(-1f, -1f, null)
    }

    /**
     * Asks for up to 4 geocoder matches and keeps only those with both coordinates and a non-empty
     * short name. A null result, unlike an empty list, means the lookup threw; the manual dialog
     * shows that as a network error.
     */
    private fun searchAddresses(query: String): List<Address>? {
        val geocoder = Geocoder(context, Locale.getDefault())
        try {
            return geocoder.getFromLocationName(query, 4).orEmpty()
                .filter {
                    it.hasLatitude() &&
                            it.hasLongitude() &&
                            !it.getShortName().isNullOrEmpty()
                }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Must run off the main thread. Returns null when no geocoder is present, when the lookup
     * throws, or when it finds nothing.
     */
    private fun geocodeCoordinates(latitude: Double, longitude: Double): Address? {
        BinarySearchUtils.assertNotMainThread()
        if (!Geocoder.isPresent()) {
            return null
        }
        val geocoder = Geocoder(context, Locale.getDefault())
        return try {
            geocoder.getFromLocation(latitude, longitude, 1)
        } catch (exception: Exception) {
            null
        }?.firstOrNull()
    }

    /**
     * Builds a forecast page address from the saved coordinates, a unit code picked by the metric
     * setting, and the device language. With no saved location it only shows an error toast.
     */
    fun openForecastPage(anchorView: View) {
        val coordinates = loadLocation()
        if (coordinates == null) {
            ErrorToaster.showToast(context)
            return
        }
        val darkSkyID = if (usesMetricUnits(mainViewModel.sharedPreferences)) "ca12" else "us12"
        val language = Locale.getDefault().language
        val url = "https://darksky.net/forecast/%s,%s/%s/%s".format(coordinates.latitude, coordinates.longitude, darkSkyID, language)
        BinarySearchUtils.openInBrowser(context, url, anchorView)
    }

    fun chooseLocation(activity: Activity, useAutomaticLocation: Boolean) {
        if (useAutomaticLocation) {
            requestAutomaticLocation(activity)
        } else {
            showLocationDialog(activity, promptToEnableLocation = false)
        }
    }

    fun requestLocation(activity: Activity) {
        ensureLocationPermission(activity, promptToEnableLocation = false)
    }

    /**
     * With permission it starts the settings check and location updates; without permission it
     * only asks for it.
     */
    private fun requestAutomaticLocation(activity: Activity) {
        if (LocationPermissions.has(activity)) {
            ensureLocationPermission(activity)
        } else {
            LocationPermissions.requestPermission(activity)
        }
    }

    /**
     * Checks the device location settings against a high-accuracy request (10 s interval, 5 s
     * fastest). When the check passes, updates go to a LocationCallbackListener on the main
     * looper. When it fails with a resolvable error and prompting is on, the system resolution
     * dialog is started; a non-resolvable failure shows an error toast.
     */
    private fun ensureLocationPermission(activity: Activity, promptToEnableLocation: Boolean = true) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)

        val locationRequest = LocationRequest.create()
        locationRequest.interval = 10_000
        locationRequest.fastestInterval = 5_000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // A new listener is created on each call, so each call registers its own callback with the
        // client.
        val callback = LocationCallbackListener(this, fusedLocationClient)

        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest)

        val client = LocationServices.getSettingsClient(activity)
        val task = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                callback,
                Looper.getMainLooper()
            )
        }
        task.addOnFailureListener(activity) { exception ->
            if (exception !is ResolvableApiException) {
                ErrorToaster.showToast(context)
                return@addOnFailureListener
            }
            if (!promptToEnableLocation) {
                return@addOnFailureListener
            }
            try {
                // request code for the location settings resolution
                exception.startResolutionForResult(activity, 5403)
            } catch (sendEx: IntentSender.SendIntentException) {
                // Ignore the error.
            }
        }
    }

    /**
     * With no network it shows an error and stops. Otherwise it asks LocationPermissions for the
     * current location, reverse-geocodes it off the main thread when there is one, and offers the
     * result in the address chooser.
     */
    fun showLocationDialog(activity: Activity, promptToEnableLocation: Boolean) {
        if (!mainViewModel.internetManager.isConnected) {
            val dialog = ThemeDialog(activity)
            dialog.message(R.string.error_no_network)
            dialog.positiveButton(android.R.string.ok)
            dialog.show()
            return
        }
        // needsLocation is true only when a provider exists with no saved location. In that
        // case, with prompting on and no permission, the automatic flow runs instead of the
        // chooser.
        if (promptToEnableLocation &&
            needsLocation(mainViewModel) &&
            !LocationPermissions.has(activity)
        ) {
            requestAutomaticLocation(activity)
            return
        }
        // A weak reference keeps a pending callback from holding on to a finished activity;
        // showAddressChooser drops the call when the activity is gone.
        val activityRef = WeakReference(activity)
        LocationPermissions.request(activity) { location ->
            if (location != null) {
                mainViewModel.launch {
                    val address = withContext(Dispatchers.IO) {
                        geocodeCoordinates(location.latitude, location.longitude)
                    }
                    showAddressChooser(activityRef.get(), address)
                }
            } else {
                showAddressChooser(activityRef.get(), null)
            }
        }
    }

    /**
     * With no geocoder and no address there is nothing to offer, so the automatic flow runs
     * instead.
     */
    private fun showAddressChooser(activity: Activity?, address: Address?) {
        if (activity == null || activity.isFinishing) {
            return
        }
        if (!Geocoder.isPresent() && address == null) {
            requestAutomaticLocation(activity)
            return
        }
        val dialog = ThemeDialog(activity)
        dialog.title(R.string.dialog_weather_location_title)
        val autoLocationChoice = listOf(
            dialog.context.getString(R.string.weather_location_automatic),
            dialog.context.getString(R.string.weather_location_manual)
        )
        val addressName = address?.getShortName()
        // The list is either [automatic, manual] or [address, automatic, manual], and clicks are
        // mapped from the end, so manual is always last. Example: with an address, lastIndex is 2,
        // so 0 applies the address, 1 is automatic and 2 is manual. Without an address,
        // manualLocationIndex - 2 is -1, which no click gives, so address!! is reached only when
        // an address exists.
        val choices = if (addressName == null) {
            autoLocationChoice
        } else {
            ArrayList<String>(3).apply {
                add(addressName)
                addAll(autoLocationChoice)
            }
        }
        val manualLocationIndex = choices.lastIndex
        dialog.listChoice(items = choices) { _, which, _ ->
            when (which) {
                manualLocationIndex -> {
                    showManualLocationDialog(activity)
                }
                manualLocationIndex - 1 -> {
                    requestAutomaticLocation(activity)
                }
                manualLocationIndex - 2 -> {
                    applyAddress(address!!)
                }
                else -> {
                    throw SwitchCaseException(which)
                }
            }
        }
        dialog.show()
    }

    /**
     * Each text entry searches the geocoder off the main thread and replaces the dialog's list
     * with the results; picking one dismisses the dialog and saves that address. noAutoDismiss
     * keeps the dialog open after OK so the results can appear, and cancel goes back to the
     * location chooser.
     */
    private fun showManualLocationDialog(activity: Activity) {
        val dialog = ThemeDialog(activity)
        dialog.title(R.string.dialog_weather_location_title)
        dialog.negativeButton(android.R.string.cancel, click = {
            dialog.dismiss()
            showLocationDialog(activity, false)
        })
        dialog.textInput { _, text ->
            mainViewModel.launch {
                val addresses = withContext(Dispatchers.IO) {
                    searchAddresses(text.toString())
                }
                if (addresses == null) {
                    dialog.message(R.string.error_no_network)
                } else {
                    val names = addresses.map { it.getLongName().toString() }
                    if (names.isEmpty()) {
                        dialog.message(R.string.dialog_weather_location_no_results)
                    } else {
                        // Clears an earlier error or no-results message once matches exist.
                        dialog.message(text = "")
                    }
                    dialog.listChoice(items = names, waitForPositiveButton = false) { _, index, _ ->
                        dialog.dismiss()
                        applyAddress(addresses[index])
                    }
                }
            }
        }
        dialog.noAutoDismiss()
        dialog.positiveButton(android.R.string.ok)
        dialog.show()
    }

    /**
     * The place name comes from reverse geocoding and may be null. The coordinates are saved
     * either way, and getLocationSummary then falls back to its no-location string.
     */
    private fun applyCoordinates(latitude: Double, longitude: Double) {
        mainViewModel.launch {
            val name = withContext(Dispatchers.IO) {
                geocodeCoordinates(latitude, longitude)?.getShortName()
            }
            saveLocation(latitude.toFloat(), longitude.toFloat(), name)
        }
    }

    /**
     * Takes a location fix from outside this class; the coordinates are stored even when naming
     * fails.
     */
    internal fun applyLocation(location: Location) {
        applyCoordinates(location.latitude, location.longitude)
    }

    private fun applyAddress(address: Address) {
        saveLocation(
            address.latitude.toFloat(),
            address.longitude.toFloat(),
            address.getShortName()
        )
    }

    /**
     * A single apply writes all three keys. The resulting longitude change reaches
     * onSharedPreferenceChanged, which refetches.
     */
    private fun saveLocation(lat: Float, long: Float, name: String?) {
        mainViewModel.sharedPreferences
            .edit()
            .putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", name)
            .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", lat)
            .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", long)
            .apply()
    }

    /**
     * Display values for the at-a-glance item, built from weatherData by toPreview.
     */
    data class WeatherPreview(
        val displayTemperature: CharSequence,
        private val iconRes: Int?,
        private val isFromLegacyProvider: Boolean
    ) {

        /**
         * A null or 0 resource means no icon; drawableForIcon returns 0 for unknown names. Icons
         * from the legacy provider are returned as they are, and others are wrapped for theming at
         * 70% opacity.
         */
        fun loadIcon(context: Context): Drawable? {
            return iconRes?.takeIf { it != 0 }?.let {
                val iconDrawable = context.getDrawable(it)
                if (isFromLegacyProvider) {
                    return iconDrawable
                } else {
                    return ThemedDrawable(iconDrawable).apply {
                        applyContext(context)
                        setOpacity(0.7f)
                    }
                }
            } ?: return null
        }
    }

    companion object {

        /**
         * Three country codes default to imperial units. Every other country, including an empty
         * one, defaults to metric, and a saved setting overrides this.
         */
        private fun defaultUsesMetric() =
            when (Locale.getDefault().country) {
                "US", "LR", "MM" -> false
                else -> true
            }

        fun usesMetricUnits(sharedPreferences: SharedPreferences): Boolean {
            return sharedPreferences.getBoolean(
                "dralalio.launcher.key.USE_METRIC_UNITS",
                defaultUsesMetric()
            )
        }

        /**
         * Rounds the probability to the nearest 10 percent and hides results below 25, so the
         * lowest value shown is 30%. Example: 0.24 → 2.4 → 2 → 20, hidden; 0.27 → 2.7 → 3 → 30,
         * shown as "30%".
         */
        fun formatPrecipitation(precip: Float): String? {
            return ((precip * 10f).roundToInt() * 10)
                .takeIf { it >= 25 }
                ?.let { "$it%" }
        }

        /**
         * Rounds to whole degrees and appends a degree sign. Example: 21.5 → 22 → "22°".
         */
        fun formatTemperature(temperature: Float) =
            temperature.roundToInt().toString() + "\u00B0"

        /**
         * For daily entries partly-cloudy-night shows the clear-day icon; every other name maps as
         * drawableForIcon does.
         */
        fun dailyDrawableForIcon(icon: String): Int {
            return when (icon) {
                "partly-cloudy-night" -> {
                    drawableForIcon("clear-day")
                }
                else -> {
                    drawableForIcon(icon)
                }
            }
        }

        fun drawableForIcon(icon: String): Int {
            return when (icon) {
                "clear-day" -> {
                    R.drawable.ic_outline_weather_clear
                }
                "clear-night" -> {
                    R.drawable.ic_outline_weather_clear_night
                }
                "rain" -> {
                    R.drawable.ic_outline_weather_rain
                }
                "snow" -> {
                    R.drawable.ic_outline_weather_snow
                }
                "sleet" -> {
                    R.drawable.ic_outline_weather_sleet
                }
                "wind" -> {
                    R.drawable.ic_outline_weather_windy
                }
                "fog" -> {
                    R.drawable.ic_outline_weather_fog
                }
                "cloudy" -> {
                    R.drawable.ic_outline_weather_cloudy
                }
                "partly-cloudy-day" -> {
                    R.drawable.ic_outline_weather_partly_cloudy
                }
                "partly-cloudy-night" -> {
                    R.drawable.ic_outline_weather_partly_cloudy_night
                }
                else -> {
                    // Unknown icon names are logged and yield 0 (no icon) rather than throwing.
                    SwitchCaseException(icon).logError()
                    0
                }
            }
        }

        /**
         * Falls back to a resource string when no name was saved, which includes after
         * clearLocation and when geocoding found no name.
         */
        fun getLocationSummary(mainViewModel: LauncherComponent): String {
            return mainViewModel.sharedPreferences.getString(
                "dralalio.launcher.key.WEATHER_LOCATION_NAME",
                null
            ) ?: mainViewModel.context
                .getString(R.string.pref_weather_location_summary_none)
        }

        /** The weather service's address; a setting may point it at another server. */
        fun serverUrl(sharedPreferences: SharedPreferences): String =
            sharedPreferences.getString("dralalio.launcher.key.WEATHER_SERVER_URL", null) ?: "https://weather-api.example"

        /**
         * True only when a weather provider exists and has no saved location; with no provider it
         * returns false.
         */
        fun needsLocation(mainViewModel: LauncherComponent): Boolean {
            val weatherProvider = mainViewModel.atAGlanceManager.weather
            return weatherProvider != null && !weatherProvider.hasLocation()
        }
    }
}
