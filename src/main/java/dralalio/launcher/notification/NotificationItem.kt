/*
 * Wraps another home-screen item so that it shows a LauncherNotification in its place, keeping the
 * wrapped item's id and, where given, its column and row. The item's value is read from and
 * written through to the wrapped item when that item is a ValueItem. Binding clears the
 * notification's content, then binds it to the holder under this item's id. Taps, actions and
 * dismissals go to the notification: expanding, collapsing or swiping it away. The view type
 * switches between 4 and 5 as the notification's expanded state changes.
 */
package dralalio.launcher.notification

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import unnamed.AsyncImageViewHolder
import unnamed.BaseHomeItem
import unnamed.GroupCallHsi
import unnamed.HomeScreenAdapter.BaseViewHolder
import unnamed.HomeScreenAdapter.PreviewNotificationViewHolder
import unnamed.ValueItem
import unnamed.WrappedHomeItem
import unnamed.itemId

class NotificationItem(
    mainViewModel: LauncherComponent,
    val wrappedHSI: WrappedHomeItem,
    val launcherNotification: LauncherNotification,
    column: Int,
    row: Int,
) : BaseHomeItem(
    mainViewModel,
    wrappedHSI,
    4,
    column,
    row,
    wrappedHSI.itemId,
),
    ValueItem, GroupCallHsi {

    init {
        // A notification item cannot wrap another notification item; construction fails with a
        // RuntimeException instead.
        if (wrappedHSI is NotificationItem) {
            throw RuntimeException()
        }

        // Sets bit 1 on top of the flags the base class set and leaves the other bits as they
        // were.
        flags = flags or 1
    }

    /**
     * Starts from the wrapped item's value when it is a ValueItem, otherwise from 0.
     */
    private var currentValue = (wrappedHSI as? ValueItem)?.value ?: 0
    override val value get() = currentValue

    /**
     * The write goes to the wrapped item only when it holds a value, but the local copy is always
     * updated, so value returns the last number set either way.
     */
    override fun setValue(value: Int) {
        (wrappedHSI as? ValueItem)?.setValue(value)

        this.currentValue = value
    }

    /**
     * Used when the wrapped item has no position of its own; it is placed at column -1, row 0.
     */
    constructor(
        mainViewModel: LauncherComponent,
        wrappedHSI: WrappedHomeItem,
        launcherNotification: LauncherNotification,
    ) : this(
        mainViewModel,
        wrappedHSI,
        launcherNotification,
        column = -1,
        row = 0,
    )

    /**
     * Takes column and row from the wrapped BaseHomeItem, so the notification appears where that
     * item already was.
     */
    constructor(
        mainViewModel: LauncherComponent,
        wrappedHSI: BaseHomeItem,
        launcherNotification: LauncherNotification,
    ) : this(mainViewModel, wrappedHSI, launcherNotification, wrappedHSI.column, wrappedHSI.row)

    /** The expanded form is the full notification row. */
    override val viewType: Int
        get() = if (launcherNotification.isExpanded()) 5 else 4

    override fun onDismissed(position: Int) {
        launcherNotification.onSwiped(true)
    }

    /** The package whose badge changes make the home screen rebuild this row. */
    override fun notificationGroup() = GroupCallHsi.NotificationGroup(launcherNotification.getPackageUser())

    override fun handleAction(position: Int, action: Int) {
        when (action) {
            // Action 16 first asks the notification to expand or collapse; the row is swiped away
            // only when that call returns false.
            16 -> {
                if (!launcherNotification.expandOrCollapse(false)) {
                    swipeHandler.onSwiped(position)
                }
            }

            else -> swipeHandler.onSwiped(position)
        }
    }

    override fun bindViewHolder(viewHolder: BaseViewHolder) {
        // Any other holder type fails here with IllegalArgumentException before the base binding
        // runs.
        require(viewHolder is PreviewNotificationViewHolder)

        super.bindViewHolder(viewHolder)

        // Content from an earlier bind is cleared before the notification is bound to this holder
        // under the current item id.
        launcherNotification.resetContent()
        launcherNotification.bindWithItemId(itemId, viewHolder)
    }

    fun bindNotification(viewHolder: BaseViewHolder) {
        viewHolder as PreviewNotificationViewHolder

        launcherNotification.bindHolder(viewHolder)
    }

    override fun onClick(viewHolder: BaseViewHolder, v: View) {
        // The expand button needs an AsyncImageViewHolder, whose icon view goes to the shortcuts
        // loader with the item id narrowed to Int. Only then is the notification expanded, and
        // other views fall back to the base click handling.
        if (v.id == R.id.expand_button) {
            viewHolder as AsyncImageViewHolder

            mainViewModel.shortcutsLoader.onExpandClick(
                itemId.toInt(),
                viewHolder.iconImageView,
            )
            launcherNotification.expandOrCollapse(true)
        } else {
            super.onClick(viewHolder, v)
        }
    }
}
