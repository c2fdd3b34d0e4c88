package dralalio.launcher.notification

import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.PackageUser
import unnamed.BaseHSI
import unnamed.HomeScreenAdapter.BaseViewHolder
import unnamed.HomeScreenAdapter.PreviewNotificationViewHolder

/**
 * Row (viewType 5, the full notification) for one notification in the list of an app's
 * notifications; [single] is true when it is the only row of that list.
 */
class NotificationWrapper(
    mainViewModel: LauncherComponent,
    val notification: LauncherNotification,
    val index: Int,
    single: Boolean
) : BaseHSI(mainViewModel, 5, notification.key.hashCode().toLong()) {
    val key = Key(notification.getPackageUser())

    private var singleRow = single

    fun isSingle() = singleRow

    fun setSingle(single: Boolean) {
        singleRow = single
    }

    override fun bindViewHolder(holder: BaseViewHolder) {
        notification.bindHolder(holder as PreviewNotificationViewHolder)
    }

    override fun onItemClick(viewHolder: BaseViewHolder, v: View) {
        notification.performClick(v)
    }

    override fun onSwiped(position: Int, direction: Int) {
        notification.onSwiped(true)
    }

    /** The package and user a row belongs to; matched against the package user's hash. */
    class Key(val packageUser: PackageUser) {
        fun matches(packageUserHash: Long) = packageUser.hashCode().toLong() == packageUserHash
    }
}
