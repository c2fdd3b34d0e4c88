/*
 * Queries an app's shortcuts from LauncherApps and lists them in a PopupMenu anchored at the app's
 * icon. attach must run before show, updateBadges or onExpandClick, because they read the lateinit
 * mainViewModel. show runs the query synchronously on the calling thread and replaces any open
 * popup. Picking a menu entry starts the shortcut at that entry's list index.
 */
package unnamed

import android.content.Context
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.os.Build
import android.os.Process
import android.view.View
import android.widget.PopupMenu
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.PackageUser

/**
 * The popup of an app's shortcuts, shown at its icon on a swipe; picking one starts it.
 */
class ShortcutsLoader {
    private lateinit var mainViewModel: LauncherComponent
    /**
     * Holds the popup on screen and becomes null once it is dismissed, so isActive reports whether
     * a popup is showing.
     */
    private var popup: PopupMenu? = null
    /**
     * Holds the ids of items whose preview is expanded.
     */
    private val expandedItems = HashSet<Int>()

    /** A shortcut is being started. */
    val busyState = MutableLiveData(false)
    /** The shortcuts of an app are being read. */
    val loadingState = MutableLiveData(false)

    val isEnabled: Boolean get() = FeatureFlags.shortcutsEnabled

    fun attach(mainViewModel: LauncherComponent) {
        this.mainViewModel = mainViewModel
    }

    fun isActive(): Boolean = popup != null

    /** Shows the popup for [itemInfo]'s app; false when the app has no shortcuts. */
    fun show(itemInfo: ItemInfo, iconView: View): Boolean {
        // Before N_MR1 the method returns false before loadingState changes.
        if (!isEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return false
        val packageUser = itemInfo.packageUser
        loadingState.value = true
        val shortcuts = try {
            queryShortcuts(packageUser)
        } finally {
            loadingState.value = false
        }
        if (shortcuts.isEmpty()) return false

        // An open popup is replaced only when there is something to show, so an empty result
        // leaves it in place.
        dismiss()
        val menu = PopupMenu(iconView.context, iconView)
        // The list index is both the item id and the order, and the click listener uses it to find
        // the shortcut. An entry without a short label shows its id.
        shortcuts.forEachIndexed { i, info -> menu.menu.add(0, i, i, info.shortLabel ?: info.id) }
        menu.setOnMenuItemClickListener { item ->
            val info = shortcuts[item.itemId]
            busyState.value = true
            mainViewModel.customLauncherApps.startShortcut(info.`package`, info.id, null, null, info.userHandle)
            busyState.value = false
            true
        }
        // popup is cleared only if the dismissed menu is still the current one. An older menu
        // closing after a newer one opened therefore leaves the newer one in place.
        menu.setOnDismissListener { if (popup === it) popup = null }
        popup = menu
        menu.show()
        return true
    }

    fun dismiss() {
        popup?.dismiss()
        popup = null
    }

    /** Notification dots changed: the rows show them anew. */
    fun updateBadges() {
        mainViewModel.homeScreen.notifyItemsChanged()
    }

    fun updateBadges(packageUser: PackageUser, removed: Boolean) {
        updateBadges()
    }

    /** Expands or collapses the notification preview of the item [itemId]. */
    fun onExpandClick(itemId: Int, iconView: View) {
        // remove returns false when the id is absent, so one call toggles: an absent id is added
        // and a present id is removed.
        if (!expandedItems.remove(itemId)) expandedItems.add(itemId)
        mainViewModel.homeScreen.notifyItemsChanged()
    }

    private fun queryShortcuts(packageUser: PackageUser): List<ShortcutInfo> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return emptyList()
        val launcherApps = mainViewModel.context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        // Only dynamic and manifest shortcuts are matched; pinned ones are not.
        val query = LauncherApps.ShortcutQuery()
                .setPackage(packageUser.packageName)
                .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                        or LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST)
        return try {
            // A null user handle falls back to this process's user, and a null result becomes an
            // empty list.
            launcherApps.getShortcuts(query, packageUser.userHandle ?: Process.myUserHandle()) ?: emptyList()
        } catch (e: SecurityException) {
            // Only the default launcher may read shortcuts.
            emptyList()
        } catch (e: IllegalStateException) {
            // Treated like a refused read: no shortcuts.
            emptyList()
        }
    }
}
