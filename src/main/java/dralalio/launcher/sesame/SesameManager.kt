/*
 * Connects the launcher to the Sesame app through SesameFrontend. An enabled flag, set by
 * setIntegration, is combined with the live connection state in isAvailable. Recent shortcuts
 * return empty and search returns null when that check fails. As the init callback, onConnect
 * registers the confirmation dialog on an IO coroutine. The other methods call the frontend
 * directly with the model's context to list shortcuts, start intents, run actions or build pinned
 * shortcuts.
 */
package dralalio.launcher.sesame

import android.content.ComponentName
import android.content.Intent
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.SaveSystemModel
import dralalio.launcher.savesystem.ShortcutMonitor
import dralalio.launcher.util.BinarySearchUtils
import dralalio.launcher.util.FeatureFlags
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameInitOnComplete
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete
import unnamed.DebugLog
import unnamed.ErrorLogger
import unnamed.PinnedShortcut
import unnamed.ShortcutItemInfo

class SesameManager(private val model: SaveSystemModel) : SesameInitOnComplete {

    private var enabled = false

    /**
     * getComponentShortcuts and getAppShortcuts do not consult this check and call the frontend
     * directly.
     */
    fun isAvailable(): Boolean = enabled && SesameFrontend.isConnected()
    private val isConnected: Boolean get() = SesameFrontend.isConnected()

    private fun updateDialog() {
        if (!isConnected)
            return
        model.launch(Dispatchers.IO) {
            // The connection is checked again inside the coroutine, because it can drop between
            // launch and the moment the block runs on the IO dispatcher.
            if (!isConnected)
                return@launch
            SesameFrontend.setIntegrationDialog(
                    model.context, R.layout.dialog_sesame_confirmation, model.wallpaperThemeManager.getSettingsThemeRes(),
                    R.id.button_negative, R.id.button_positive)
            DebugLog.log("set integration dialog")
        }
    }

    fun getRecentShortcuts(): List<SesameShortcut> {
        return if (!isAvailable()) {
            emptyList()
        } else {
            // The limit applies to each call separately. The result holds up to 4 apps followed by
            // up to 4 app shortcuts, 8 in total.
            val limit = 4
            val apps = SesameFrontend.getRecentApps(limit)
            val shortcuts = SesameFrontend.getRecentAppShortcuts(null, true, limit)

            return apps + shortcuts
        }
    }

    fun getComponentShortcuts(componentName: ComponentName): List<SesameShortcut> {
        return SesameFrontend.getRecentComponentShortcuts(componentName, true, 8)
    }

    fun getAppShortcuts(): List<SesameShortcut> {
        return SesameFrontend.getRecentAppShortcuts(null, true, 512)
    }

    fun startIntent(intent: Intent) {
        val context = model.context
        // The intent goes through SesameFrontend.addPackageAuth before it is started.
        SesameFrontend.addPackageAuth(context, intent)
        context.startActivity(intent)
    }

    fun runShortcut(sesameShortcut: SesameShortcut) {
        val context = model.context
        val ok = SesameFrontend.runAction(context, sesameShortcut.actions.toList())
        if (!ok) {
            // A failed action is only reported through ErrorLogger; nothing is thrown to the
            // caller.
            ErrorLogger.report(model.context)
        }
    }

    fun search(query: String, complete: SuggestOnComplete?): SearchResults? {
        return if (!isAvailable()) {
            null
        } else {
            SesameFrontend.search(query, 0, 8, false, complete, 4)
        }
    }

    fun createShortcut(customLauncherApps: ShortcutMonitor, sesameShortcut: SesameShortcut): PinnedShortcut? {
        return if ( !FeatureFlags.shortcutsSupported) {
            null
        } else {
            // The result is null both when shortcuts are unsupported and when the frontend returns
            // no shortcut info.
            SesameFrontend.getShortcutInfo(model.context, sesameShortcut)?.let {
                ShortcutItemInfo(model, customLauncherApps, it)
            }
        }
    }

    /**
     * The result says whether the requested state was accepted now. If Sesame is not installed, a
     * toast shows and only disabling is accepted. Enabling with integration already granted sets
     * the flag and returns true. Enabling without it sends a request and returns false, and this
     * path leaves the enabled flag unchanged. Disabling clears the flag and returns true.
     */
    fun setIntegration(enable: Boolean, preference: TwoStatePreference): Boolean {
        val approved: Boolean
        if (!BinarySearchUtils.isPackageInstalled(model.context, "ninja.sesame.app.edge")) {
            Toast.makeText(model.context, "Sesame not installed", Toast.LENGTH_SHORT).show()
            approved = !enable
        } else if (enable) {
            if (SesameFrontend.getIntegrationState(model.context)) {
                setEnabled(true)
                approved = true
            } else {
                // the preference is updated later by the callback
                SesameFrontend.setIntegrationState(model.context, enable, IntegrationCallback(preference))
                approved = false
            }
        } else {
            setEnabled(false)
            approved = true
        }
        return approved
    }

    override fun onConnect() {
        updateDialog()
    }

    /**
     * Nothing is cleared here; isAvailable reads the connection state live on every call.
     */
    override fun onDisconnect() {}

    private fun setEnabled(newValue: Boolean) {
        if (newValue != this.enabled) {
            this.enabled = newValue
        }
    }
}
