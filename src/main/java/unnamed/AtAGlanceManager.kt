/*
 * Keeps a weather provider and a battery receiver alive only while their preference is on and the
 * entitlements report pro. Entitlement changes and changes to the watched preference keys both
 * lead to refresh. Refresh creates or tears down each source and, if either changed, rebuilds the
 * info snapshot and calls every registered InfoListener. Listeners read the new values from info.
 */
package unnamed

import android.content.SharedPreferences
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.weather.WeatherProvider

/**
 * Manages the at a glance info (weather and battery)
 */
class AtAGlanceManager(private val mainViewModel: LauncherComponent) : PurchaseModel.EntitlementsListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Non-null exactly while weather is enabled and entitled.
	 */
	var weather: WeatherProvider? = null
		private set
	
	private var battery: BatteryReceiver? = null
	
	/**
	 * Snapshot that notifyListeners replaces; a field is null where its source is off.
	 */
	var info = AtAGlanceInfo(null, null)
		private set
	
	/**
	 * Listeners are only added, never removed.
	 */
	private val listeners = ArrayList<InfoListener>()
	
	/**
	 * The listener list is empty during construction, so this first refresh sets up sources
	 * without reaching any listener.
	 */
	init {
		mainViewModel.dataBinder.addListener(this)
		refresh()
		mainViewModel.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
	}
	
	fun notifyListeners() {
		// For example, with weather on and battery off this yields AtAGlanceInfo(preview, null).
		info = AtAGlanceInfo(weather?.preview, battery?.status)
		for (l in listeners) {
			l.onInfoChanged()
		}
	}
	
	fun refresh() {
		val entitled = mainViewModel.dataBinder.entitlements.isPro
		
		val preferences = mainViewModel.sharedPreferences
		// Both features need pro, so a non-pro user gets false whatever the preference holds.
		val hasWeather = preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) && entitled
		val hasBattery = preferences.getBoolean("dralalio.launcher.key.SHOW_BATTERY", false) && entitled
		var changed = false
		
		// Initialize or destroy the weather data if needed
		if (hasWeather != (weather != null)) {
			// Acts only on a change between wanted and existing state, so repeated refreshes with
			// the same settings do nothing.
			weather = if (hasWeather) {
				WeatherProvider(this, mainViewModel)
			} else {
				// The old provider is destroyed before the field drops it.
				weather?.onDestroy()
				null
			}
			changed = true
		}
		
		// Same thing but with the battery receiver
		if (hasBattery != (battery != null)) {
			battery = if (hasBattery) {
				BatteryReceiver(this, mainViewModel.tasks, mainViewModel.context)
			} else {
				battery?.stop()
				null
			}
			changed = true
		}
		
		// Listeners hear from refresh only when a source was created or destroyed.
		if (changed) {
			notifyListeners()
		}
	}
	
	override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
		if (key == "dralalio.launcher.key.WEATHER_ENABLED" || key == "dralalio.launcher.key.WEATHER_ALLOW_LEGACY" || key == "dralalio.launcher.key.SHOW_BATTERY") {
			refresh()
		}
	}
	
	/**
	 * Any entitlement change re-checks both features, since isPro gates each one.
	 */
	override fun onEntitlementsChanged(entitlements: PurchaseModel.Entitlements) {
		refresh()
	}
	
	fun addInfoListener(infoListener: InfoListener) {
		listeners.add(infoListener)
	}
	
	interface InfoListener {
		fun onInfoChanged()
	}
	
	data class AtAGlanceInfo(
		val weather: WeatherProvider.WeatherPreview?,
		val battery: BatteryReceiver.BatteryStatus?
	)
	
}
