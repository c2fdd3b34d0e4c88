// Stand-in for the Sesame bridge SDK's SesameFrontend (ninja.sesame.lib.bridge.v1), the client
// library of the outside Sesame app, which no registry serves. It reports that no Sesame app is
// connected: integration is unavailable and every query gives no results.
package ninja.sesame.lib.bridge.v1

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.util.Log

object SesameFrontend {
    private const val TAG = "SesameFrontend"

    @JvmStatic
    fun isConnected(): Boolean = false

    @JvmStatic
    fun setIntegrationDialog(context: Context, layoutRes: Int, themeRes: Int, negativeButtonId: Int, positiveButtonId: Int) {
        Log.i(TAG, "no Sesame app connected; integration dialog not set")
    }

    @JvmStatic
    fun setIntegrationDialog(context: Context, layoutRes: Int, negativeButtonId: Int, positiveButtonId: Int) =
        setIntegrationDialog(context, layoutRes, 0, negativeButtonId, positiveButtonId)

    @JvmStatic
    fun showIntegrationDialog(activity: Activity) {
        Log.i(TAG, "no Sesame app connected; no integration dialog to show")
    }

    @JvmStatic
    fun getIntegrationState(context: Context): Boolean = false

    /** Integration cannot be turned on without the Sesame app: the callback gets false. */
    @JvmStatic
    fun setIntegrationState(context: Context, enabled: Boolean, callback: IntegrationOnComplete?) {
        callback?.onComplete(false)
    }

    @JvmStatic
    fun getRecentApps(limit: Int): List<SesameShortcut> = emptyList()

    @JvmStatic
    fun getRecentAppShortcuts(packageName: String?, includeApps: Boolean, limit: Int): List<SesameShortcut> = emptyList()

    @JvmStatic
    fun getRecentComponentShortcuts(componentName: ComponentName, includeApps: Boolean, limit: Int): List<SesameShortcut> =
        emptyList()

    @JvmStatic
    fun search(query: String, offset: Int, limit: Int, includeWeb: Boolean, onComplete: SuggestOnComplete?, suggestLimit: Int): SearchResults? =
        null

    /** Nothing can run a Sesame action without the Sesame app. */
    @JvmStatic
    fun runAction(context: Context, actions: List<ShortcutAction>): Boolean = false

    @JvmStatic
    fun addPackageAuth(context: Context, intent: Intent): Intent = intent

    @JvmStatic
    fun getShortcutInfo(context: Context, shortcut: SesameShortcut): ShortcutInfo? = null
}
