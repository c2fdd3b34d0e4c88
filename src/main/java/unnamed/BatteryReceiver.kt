/*
 * Tracks the battery charge as a percentage string while the home screen is visible. It registers
 * for battery-change broadcasts on show and unregisters on hide. Each broadcast whose level
 * differs from the previous one rebuilds status and asks the at-a-glance manager to notify its
 * listeners. stop removes the lifecycle listener and unregisters.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlin.math.roundToInt

class BatteryReceiver(
    private val atAGlanceManager: AtAGlanceManager,
    private val homeEvents: HomeEvents,
    private val context: Context
) : BroadcastReceiver(), HomeLifecycle.VisibilityListener {
    private val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

    /**
     * Guards register and unregister so the receiver is not registered twice or unregistered while
     * not registered.
     */
    private var registered = false
    /**
     * Starts at -1 so the first broadcast, whose level defaults to 0, is not skipped.
     */
    private var lastLevel = -1

    var status: BatteryStatus? = null
        private set

    init {
        homeEvents.addLifecycleListener(this)
        register()
    }

    private fun register() {
        if (!registered) {
            context.registerReceiver(this, intentFilter)
            registered = true
        }
    }

    private fun unregister() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    override fun onShow(time: Long) {
        register()
    }

    fun stop() {
        homeEvents.removeLifecycleListener(this)
        unregister()
    }

    override fun onReceive(context: Context?, intent: Intent) {
        handleBatteryIntent(intent, true)
    }

    override fun onHide() {
        unregister()
    }

    private fun handleBatteryIntent(intent: Intent, shouldNotify: Boolean) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        if (level == lastLevel) {
            return
        }
        lastLevel = level
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Example: level 45 on scale 50 gives 90.0, shown as "90%".
        val percentage = (level * 100.0f) / scale
        this.status = BatteryStatus(
            "${percentage.roundToInt()}%"
        )
        if (shouldNotify) {
            atAGlanceManager.notifyListeners()
        }
    }

    data class BatteryStatus(val percentage: String)
}
