package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.Button
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.BinarySearchUtils
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.PackageUser
import unnamed.HomeScreenAdapter.ExpandedNotificationViewHolder
import unnamed.HomeScreenAdapter.PreviewNotificationViewHolder

/**
 * One posted notification as the launcher sees it. The ranking values are copied at construction,
 * because the caller reuses one Ranking. Equality is by notification key.
 */
class LauncherNotification(
    val sbn: StatusBarNotification,
    private val mainViewModel: LauncherComponent,
    ranking: Ranking,
    private var syncTime: Long = 0
) {
    private val context = mainViewModel.context
    private val notification: Notification = sbn.notification
    private val extras = notification.extras
    val key: String = sbn.key
    private val packageUser = PackageUser(sbn)

    private val rank = ranking.rank
    private val importance = ranking.importance
    private val canShowBadge = if (FeatureFlags.ATLEAST_OREO) ranking.canShowBadge() else true

    val title: CharSequence? = extras.getCharSequence(Notification.EXTRA_TITLE)
    private val messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES)?.let { MessageStyle.parseBundles(it as Array<Parcelable?>) }
    /** The newest message, else the big text, else the text. */
    val text: CharSequence = messages?.lastOrNull()?.getText()
        ?: extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
        ?: extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""
    val timestamp: Long = if (notification.`when` != 0L) notification.`when` else sbn.postTime

    private var timeFormatter = RelativeTimeFormatter(context, sbn.postTime)
    private var appName: CharSequence? = null
    private var expanded = false
    private var itemId = -1L
    private var smartActions: List<NotificationAction>? = null

    fun getPackageUser() = packageUser

    fun getGroupKey(): String? = sbn.groupKey

    fun isGroupSummary() = (notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0

    /** Something to show: a title or a text. */
    fun isDisplayable() = !title.isNullOrEmpty() || text.isNotEmpty()

    fun isPreviewable() = isDisplayable() && !isBadgeSuppressed()

    fun isBadgeSuppressed() = !canShowBadge

    fun hasBadge() = !isBadgeSuppressed()

    fun isMediaNotification() = extras.containsKey(Notification.EXTRA_MEDIA_SESSION) ||
            extras.getString(Notification.EXTRA_TEMPLATE) == Notification.MediaStyle::class.java.name

    fun hasSameKey(sbn: StatusBarNotification) = key == sbn.key

    fun isEquivalent(other: LauncherNotification) = key == other.key

    /** True while the stored ranking values equal those of [ranking]. */
    fun isUpToDate(ranking: Ranking) = rank == ranking.rank && importance == ranking.importance &&
            canShowBadge == (if (FeatureFlags.ATLEAST_OREO) ranking.canShowBadge() else true)

    fun getSyncTime() = syncTime

    fun setSyncTime(time: Long) {
        syncTime = time
    }

    fun getRank() = rank

    fun isPriority() = importance >= NotificationManager.IMPORTANCE_HIGH

    /** Drops cached labels so that the next bind reads them again. */
    fun refresh() {
        appName = null
    }

    fun resetContent() {
        timeFormatter = RelativeTimeFormatter(context, sbn.postTime)
    }

    fun isExpanded() = expanded

    private fun isExpandable() = getPicture() != null || replyActions().isNotEmpty() || !notification.actions.isNullOrEmpty()

    /** Toggles the expanded form of the row; false when there is nothing more to show. */
    fun expandOrCollapse(animate: Boolean): Boolean {
        if (!expanded && !isExpandable()) return false
        expanded = !expanded
        val adapter = mainViewModel.homeScreen.getAdapter()
        val index = adapter.items.indexOfFirst { it.stableId == itemId }
        if (index >= 0) adapter.notifyItemChanged(index)
        return true
    }

    /** Dismisses the notification when it can be cleared; true when the swipe was consumed. */
    fun onSwiped(animate: Boolean): Boolean {
        if (!sbn.isClearable) return false
        val listener = NotificationListener.getConnectedListener() ?: return false
        listener.cancelNotification(key)
        return true
    }

    private fun getPicture(): Bitmap? = extras.getParcelable(Notification.EXTRA_PICTURE) as? Bitmap

    fun hasArtwork() = notification.getLargeIcon() != null || getPicture() != null

    /** Loads the large icon, else the big picture; runs off the main thread. */
    fun loadArtwork(): Drawable? {
        notification.getLargeIcon()?.loadDrawable(context)?.let { return it }
        return getPicture()?.let { BitmapDrawable(context.resources, it) }
    }

    /** Sends the content intent; false when there is none. */
    fun performClick(view: View): Boolean {
        val sent = BinarySearchUtils.sendPendingIntent(context, notification.contentIntent, null, view)
        if (sent && (notification.flags and Notification.FLAG_AUTO_CANCEL) != 0) {
            NotificationListener.getConnectedListener()?.cancelNotification(key)
        }
        return sent
    }

    private fun getAppName(): CharSequence {
        appName?.let { return it }
        val pm = context.packageManager
        val name = try {
            pm.getApplicationLabel(pm.getApplicationInfo(sbn.packageName, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            sbn.packageName
        }
        appName = name
        return name
    }

    private fun contentText(): CharSequence = when {
        title.isNullOrEmpty() -> text
        text.isEmpty() -> title
        else -> "$title: $text"
    }

    fun bindWithItemId(itemId: Long, holder: PreviewNotificationViewHolder) {
        this.itemId = itemId
        bindHolder(holder)
    }

    fun bindHolder(holder: PreviewNotificationViewHolder) {
        holder.appNameTextView.text = getAppName()
        holder.timeTextView.text = timeFormatter.getText()
        holder.timeDividerTextView.visibility = View.VISIBLE
        holder.contentTextView.text = if (holder is ExpandedNotificationViewHolder) text else contentText()
        if (holder is ExpandedNotificationViewHolder) bindExpanded(holder)
    }

    private fun bindExpanded(holder: ExpandedNotificationViewHolder) {
        holder.smallImageView.setImageDrawable(notification.smallIcon?.loadDrawable(context))
        holder.headerTextView2.text = title
        holder.headerTextDividerView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        val picture = getPicture()
        holder.bigPictureView.setImageBitmap(picture)
        holder.bigPictureView.visibility = if (picture != null) View.VISIBLE else View.GONE

        val chipGroup = holder.chipGroup
        chipGroup.removeAllViews()
        for (reply in replyActions()) {
            for (choice in reply.replyChoices) {
                addChip(holder, choice) { reply.sendReply(mainViewModel, choice) }
            }
        }
        val actions = smartActions ?: (if (FeatureFlags.ATLEAST_P) SmartActionsProvider.suggestActions(this, context) else emptyList())
            .also { smartActions = it }
        for (action in actions) {
            addChip(holder, action.title) { BinarySearchUtils.sendPendingIntent(context, action.actionIntent, null, it) }
        }
        chipGroup.visibility = if (chipGroup.childCount > 0) View.VISIBLE else View.GONE
    }

    private fun addChip(holder: ExpandedNotificationViewHolder, label: CharSequence, onClick: (View) -> Unit) {
        val chip = Button(holder.itemView.context)
        chip.text = label
        chip.setOnClickListener(onClick)
        holder.chipGroup.addView(chip)
    }

    /** The notification's actions that take a reply, with their offered answers. */
    internal fun replyActions(): List<NotificationReplyAction> {
        val result = ArrayList<NotificationReplyAction>()
        for (action in notification.actions ?: return result) {
            val remoteInput: RemoteInput = action.remoteInputs?.firstOrNull { it.allowFreeFormInput || !it.choices.isNullOrEmpty() } ?: continue
            val intent = action.actionIntent ?: continue
            result.add(NotificationReplyAction(this, NotificationAction(action.title ?: "", action.getIcon()?.loadDrawable(context), intent),
                    action, intent, remoteInput, remoteInput.choices?.toList() ?: emptyList()))
        }
        return result
    }

    override fun equals(other: Any?) = other is LauncherNotification && other.key == key

    override fun hashCode() = key.hashCode()

    override fun toString() = "LauncherNotification(key=$key)"
}
