/*
 * Shows the home screen's list of BaseHSI items in a RecyclerView. Each item supplies its own view
 * type, stable id, binding and click, long-click and swipe handling, and this adapter routes
 * RecyclerView callbacks to the item at the holder's current adapter position. The companion maps
 * each view type number to a holder class and layout. Every holder receives the adapter as its
 * AdapterClickListener, so taps come back here and are resolved against items. bindMainViewModel
 * must be called before holders are created or any drag or swipe callback runs.
 */
package unnamed

import android.annotation.SuppressLint
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.WidgetHostViewHolder
import dralalio.launcher.widget.WidgetViewHolder
import com.google.android.material.chip.ChipGroup
import java.io.Serializable

/**
 * The adapter is also the ItemMoveListener and AdapterClickListener, so drag, swipe and click
 * events from holders end up in the methods below and are resolved by position in items.
 */
class HomeScreenAdapter : RecyclerView.Adapter<HomeScreenAdapter.BaseViewHolder>(), ItemMoveListener, Serializable, AdapterClickListener {
    init {
        // This runs in init because RecyclerView throws IllegalStateException if stable ids are
        // switched on after an observer is registered.
        setHasStableIds(true)
    }

    companion object {
        /**
         * Several view types share a class or a layout: 9 and 19 both inflate actions_tile_default
         * into an AsyncImageViewHolder. Types 2, 3, 5, 6, 10, 11, 17, 22 and 25 pass parent so the
         * holder inflates its own layout. Type 7, and any value outside 0 to 25, reaches else and
         * throws SwitchCaseException.
         */
        fun createViewHolder(mainViewModel: LauncherComponent, adapterClickListener: AdapterClickListener, parent: ViewGroup, viewType: Int): BaseViewHolder {
            return when (viewType) {
                0 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.tile_default, parent, false)
                    AsyncImageViewHolder(mainViewModel, adapterClickListener, v)
                }
                1 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.tile_padding, parent, false)
                    // Passing false here means padding tiles get no click or long-click listeners.
                    BaseViewHolder(mainViewModel, adapterClickListener, v, false)
                }
                2 -> ClockViewHolder(mainViewModel, adapterClickListener, parent)
                3 -> InfoViewHolder(mainViewModel, adapterClickListener, parent)
                4 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.tile_preview_notification, parent, false)
                    // These two true values give the preview tile an expand button bound to the
                    // click listener and a dismiss icon.
                    PreviewNotificationViewHolder(mainViewModel, adapterClickListener, v, true, true)
                }
                5 -> ExpandedNotificationViewHolder(mainViewModel, adapterClickListener, parent)
                6 -> MediaViewHolder(mainViewModel, adapterClickListener, parent)
                8 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.tile_section_header, parent, false)
                    // Type 8 headers get no listeners, unlike types 13 and 14, which reuse
                    // SectionHeaderViewHolder with listeners on.
                    SectionHeaderViewHolder(mainViewModel, adapterClickListener, v, false)
                }
                9 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.actions_tile_default, parent, false)
                    AsyncImageViewHolder(mainViewModel, adapterClickListener, v)
                }
                10 -> CheckableViewHolder(mainViewModel, adapterClickListener, parent)
                11 -> MovableViewHolder(mainViewModel, adapterClickListener, parent)
                12 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.tile_divider_search_blacklist, parent, false)
                    BaseViewHolder(mainViewModel, adapterClickListener, v)
                }
                13 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.action_tile_empty_state, parent, false)
                    SectionHeaderViewHolder(mainViewModel, adapterClickListener, v)
                }
                14 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.tile_text_only, parent, false)
                    SectionHeaderViewHolder(mainViewModel, adapterClickListener, v)
                }
                15 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.tile_custom_icon, parent, false)
                    AsyncImageViewHolder(mainViewModel, adapterClickListener, v)
                }
                16 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.tile_widget_preview_secondary, parent, false)
                    WidgetPreviewViewHolder(mainViewModel, adapterClickListener, v, false)
                }
                17 -> WidgetHostViewHolder(mainViewModel, adapterClickListener, parent)
                18 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.tile_widget_home, parent, false)
                    WidgetViewHolder(mainViewModel, adapterClickListener, v)
                }
                19 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.actions_tile_default, parent, false)
                    AsyncImageViewHolder(mainViewModel, adapterClickListener, v)
                }
                20 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.actions_tile_widget, parent, false)
                    WidgetViewHolder(mainViewModel, adapterClickListener, v)
                }
                21 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.tile_widget_add, parent, false)
                    BaseViewHolder(mainViewModel, adapterClickListener, v)
                }
                22 -> SearchViewHolder(mainViewModel, adapterClickListener, parent)
                23 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.tile_search_sesame, parent, false)
                    AsyncImageViewHolder(mainViewModel, adapterClickListener, v)
                }
                24 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.tile_shortcut_preview_header, parent, false)
                    AsyncImageViewHolder(mainViewModel, adapterClickListener, v)
                }
                25 -> ShortcutPreviewViewHolder(mainViewModel, adapterClickListener, parent)
                else -> throw SwitchCaseException(viewType)
            }
        }
    }

    /**
     * Declared lateinit, so reading it before bindMainViewModel throws
     * UninitializedPropertyAccessException. onCreateViewHolder, bindSwipeState and the drag and
     * move callbacks all read it.
     */
    private lateinit var mainViewModel: LauncherComponent
    /**
     * Positions from adapterPosition index into this list. It is replaced as a whole by
     * updateItems and fillEmptyList, never changed in place here.
     */
    var items: List<BaseHSI> = emptyList()
        private set

    /**
     * When the current list is empty, the diff is skipped and everything is reported as inserted.
     * Otherwise the diff is computed synchronously between the old and new lists. For example, old
     * [A, B, C] and new [A, C] give one removal at position 1. items is assigned before
     * dispatchUpdatesTo so getItemCount already matches when RecyclerView handles the
     * notifications.
     */
    private fun updateItems(newItems: List<BaseHSI>) {
        if (items.isEmpty()) {
            items = newItems
            notifyAllInserted()
        } else {
            val diff = DiffUtil.calculateDiff(DiffCallback(items, newItems))
            items = newItems
            diff.dispatchUpdatesTo(this)
        }
    }

    /**
     * Behaves exactly like replaceItems: both delegate to updateItems.
     */
    fun setItems(homeScreenItems: List<BaseHSI>) {
        updateItems(homeScreenItems)
    }

    /**
     * Sends no payload, so each row goes through the full bind path in onBindViewHolder.
     */
    fun notifyAllChanged() {
        notifyItemRangeChanged(0, items.size)
    }

    fun notifyAllInserted() {
        notifyItemRangeInserted(0, items.size)
    }

    /**
     * Only fills a list that is currently empty. Otherwise the error is reported and items and the
     * view stay unchanged, with no diff.
     */
    fun fillEmptyList(newHomeScreenItems: List<BaseHSI>) {
        if (items.isNotEmpty()) {
            ErrorLogger.report(RuntimeException("fillEmptyList: list wasn't empty."))
        } else {
            items = newHomeScreenItems
            notifyAllInserted()
        }
    }

    /**
     * Position is NO_POSITION while a holder is removed or waiting for layout. Returning false
     * then leaves the long press unconsumed.
     */
    fun dispatchLongClick(viewHolder: BaseViewHolder, v: View): Boolean {
        val position = viewHolder.adapterPosition
        return if (position != RecyclerView.NO_POSITION) {
            items[position].onLongClick(viewHolder, v)
        } else false
    }

    fun replaceItems(homeScreenItems: List<BaseHSI>) {
        updateItems(homeScreenItems)
    }

    /**
     * Calls notifyItemChanged without a payload, so the row is fully rebound.
     */
    override fun refreshItem(viewHolder: BaseViewHolder) {
        val position = viewHolder.adapterPosition
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position)
        }
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Stops any animation on the view, such as one started by payload 1, so it does not carry
        // over when the holder is reused.
        holder.clearItemAnimation()
    }

    /**
     * Must be called before the RecyclerView asks for its first holder, since onCreateViewHolder
     * passes this field to every holder.
     */
    fun bindMainViewModel(mainViewModel: LauncherComponent) {
        this.mainViewModel = mainViewModel
        mainViewModel.dragController
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Passing this as the listener makes every holder's click and long-click resolve through
        // this adapter's items.
        return createViewHolder(mainViewModel, this, parent, viewType)
    }

    override fun bindClickListener(viewHolder: BaseViewHolder, view: View) {
        view.setOnClickListener {
            // The position is read when the click happens, not at bind time, so after moves or
            // diffs the current item at that row handles it.
            val position = viewHolder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                items[position].onClick(viewHolder, it)
            }
        }
    }

    /**
     * isActivated is not used. Only AsyncImageViewHolder rows can open the shortcuts popup on
     * their icon, and FeatureFlags is told only when show returns true. With the mask 4, an
     * hsiType of 6 passes and 3 does not. Rows that fail the mask are skipped silently, while a
     * missing item is reported.
     */
    override fun bindSwipeState(viewHolder: BaseViewHolder, isActivated: Boolean) {
        val hsi = getItem(viewHolder)
        if (viewHolder is AsyncImageViewHolder) {
            // Bit 4 of hsiType is taken to mean the item is an InfoHsi; the unchecked cast throws
            // ClassCastException if that ever fails to hold.
            if (hsi != null && (hsi.hsiType and 4) != 0) {
                if (mainViewModel.shortcutsLoader.show((hsi as InfoHsi).itemInfo, viewHolder.iconImageView)) {
                    FeatureFlags.onShortcutsShown(mainViewModel.context)
                }
            } else if (hsi == null) {
                ErrorLogger.report(RuntimeException("hsi == null || viewHolder.iconImageView == null"))
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, index: Int) {
        // Binding is left entirely to the item, which knows which holder subclass its viewType
        // produced.
        items[index].bind(holder)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The returned number must be one that createViewHolder handles, or creating the holder
        // throws.
        return items[position].viewType
    }

    override fun onDragFinished(viewHolder: RecyclerView.ViewHolder) {
        // homeScreen finalizes the order once the drag ends. Each step of the drag was already
        // passed to it through onItemMove.
        mainViewModel.homeScreen.onMoveFinished()
    }

    override fun onDragStarted(viewHolder: BaseViewHolder) {
        // Dismisses any shortcuts popup, such as one opened by a long press, when dragging begins.
        mainViewModel.shortcutsLoader.dismiss()
    }

    /**
     * Returns -1 when no InfoHsi holds an equal itemInfo. Comparison uses equals, not identity.
     */
    fun indexOfItemInfo(itemInfo: ItemInfo): Int {
        return items.indexOfFirst {
            it is InfoHsi && it.itemInfo == itemInfo
        }
    }

    override fun bindLongClickListener(viewHolder: BaseViewHolder, view: View) {
        view.setOnLongClickListener {
            dispatchLongClick(viewHolder, it)
        }
    }

    override fun onItemSwiped(viewHolder: BaseViewHolder, direction: Int) {
        val position = viewHolder.adapterPosition
        if (position != RecyclerView.NO_POSITION) {
            // The item gets both the position and the swipe direction and decides what a swipe
            // does.
            items[position].onSwiped(position, direction)
        }
    }

    /**
     * Returns null rather than throwing when the holder has no position or its position is not
     * below items.size.
     */
    override fun getItem(viewHolder: RecyclerView.ViewHolder): BaseHSI? {
        val position = viewHolder.adapterPosition
        return if (position != RecyclerView.NO_POSITION && position < items.size) {
            items[position]
        } else null
    }

    /**
     * RecyclerView may merge several payloads for one row into this list, so each is applied in
     * turn. An empty list means a full bind. Each payload is applied only if the item has the
     * matching type, via safe casts, and unknown values are ignored. For example, updateItem(pos,
     * 3) on a NotificationItem rebinds only its notification views.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, index: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            items[index].bind(holder)
            return
        }

        val item = items[index]
        for (p in payloads) {
            when (p) {
                null -> continue
                1 -> (item as? AnimatableItem)?.animate(holder)
                3 -> (item as? NotificationItem)?.bindNotification(holder)
                2 -> (item as? MediaNotificationHSI)?.bind(holder)
            }
        }
    }

    override fun getItemId(index: Int): Long {
        // Stable ids are on, so this must stay the same for an item across updates and be distinct
        // between items.
        return items[index].stableId
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // homeScreen decides whether the move is allowed and performs it. The Boolean tells the
        // caller whether the move happened.
        return mainViewModel.homeScreen.moveItem(fromPosition, toPosition)
    }

    /**
     * A null payload is the same as no payload, so the row takes the full bind path.
     */
    fun updateItem(position: Int, payload: Any? = null) = notifyItemChanged(position, payload)

    /**
     * Only notifies RecyclerView of the move and does not reorder items itself.
     */
    fun moveItem(from: Int, to: Int) = notifyItemMoved(from, to)

    override fun canMoveItem(hsi: BaseHSI): Boolean {
        // An item can be moved only if homeScreen would show it.
        return mainViewModel.homeScreen.canShowItem(hsi)
    }

    /**
     * The drag handle gets a click listener and a touch listener. On ACTION_DOWN the touch
     * listener posts action 1 with this holder to handler.tasks. The listener returns false so the
     * touch is not consumed and the click handling still receives it.
     */
    class MovableViewHolder @SuppressLint("ClickableViewAccessibility") constructor(
            handler: LauncherComponent,
            clickListener: AdapterClickListener,
            parent: ViewGroup
    ) : AsyncImageViewHolder(handler, clickListener, LayoutInflater.from(parent.context).inflate(R.layout.tile_draggable, parent, false)) {
        private val dragHandleView: View = itemView.findViewById(R.id.drag_handle)

        init {
            clickListener.bindClickListener(this, dragHandleView)
            dragHandleView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    handler.tasks.postActionWithPayload(1, this)
                }
                false
            }
        }

        override fun toString(): String {
            return "MovableViewHolder{" + super.toString() + "}"
        }
    }

    class CheckableViewHolder(
            handler: LauncherComponent,
            clickListener: AdapterClickListener,
            parent: ViewGroup
    ) : AsyncImageViewHolder(handler, clickListener, LayoutInflater.from(parent.context).inflate(R.layout.tile_checkable, parent, false)) {
        /**
         * Public so the item's bind code can set and read the checked state.
         */
        val compoundButton: CompoundButton = itemView.findViewById(R.id.compound_button)

        override fun toString(): String {
            return "CheckableViewHolder{" + super.toString() + "}"
        }
    }

    /**
     * By default, click and long-click are bound to the whole itemView through the
     * AdapterClickListener. Subclasses can pass false and bind their own views instead. canSwipe
     * is false unless a subclass overrides it.
     */
    open class BaseViewHolder(
            protected val mainViewModel: LauncherComponent,
            clickListener: AdapterClickListener,
            itemView: View,
            applyClickListeners: Boolean = true
    ) : RecyclerView.ViewHolder(itemView) {
        init {
            if (applyClickListeners) {
                clickListener.bindClickListener(this, itemView)
                clickListener.bindLongClickListener(this, itemView)
            }
        }

        open fun canSwipe() = false

        fun clearItemAnimation() {
            itemView.clearAnimation()
        }

        override fun toString(): String {
            return "ViewHolder()"
        }
    }

    class SectionHeaderViewHolder(
            handler: LauncherComponent,
            clickListener: AdapterClickListener,
            itemView: View,
            applyClickListeners: Boolean = true
    ) : BaseViewHolder(handler, clickListener, itemView, applyClickListeners) {
        /**
         * Types 8, 13 and 14 all use this holder, so each of their layouts must contain
         * header_text_view, or this non-null property fails at construction.
         */
        val headerTextView: TextView = itemView.findViewById(R.id.header_text_view)
    }

    /**
     * Swipe flags are open so subclasses can decide per holder. swipe_container may be absent from
     * the layout, so it is nullable while container is required.
     */
    open class SwipeDismissViewHolder(
            handler: LauncherComponent,
            clickListener: AdapterClickListener,
            itemView: View,
            applyClickListeners: Boolean,
            hasDismissIcon: Boolean
    ) : AsyncImageViewHolder(handler, clickListener, itemView, applyClickListeners, hasDismissIcon) {
        open val isSwipeEnabled = true
        open val isSwipeDismissible = true
        val containerView: View = itemView.findViewById(R.id.container)
        val swipeContainerView: View? = itemView.findViewById(R.id.swipe_container)
        init {
            swipeContainerView?.let {
                val startImageView = it.findViewById<ImageView>(R.id.swipe_image_start)
                val startTextView = it.findViewById<TextView>(R.id.swipe_text_start)
            }
        }

        override fun toString(): String {
            return "SwipeDismissViewHolder{" + super.toString() + "}"
        }
    }

    open class PreviewNotificationViewHolder(
            handler: LauncherComponent,
            clickListener: AdapterClickListener,
            itemView: View,
            hasExpandButton: Boolean,
            hasDismissIcon: Boolean
    ) : SwipeDismissViewHolder(handler, clickListener, itemView, true, hasDismissIcon) {
        /**
         * The app name, time and divider views are looked up inside headerView rather than the
         * whole tile.
         */
        private val headerView: View = itemView.findViewById(R.id.header_view)
        val appNameTextView: TextView = headerView.findViewById(R.id.app_name_text)
        val timeTextView: TextView = headerView.findViewById(R.id.time)
        val timeDividerTextView: TextView = headerView.findViewById(R.id.time_divider)
        val contentTextView: AppCompatTextView = itemView.findViewById(R.id.content_text_view)
        /**
         * Only looked up when hasExpandButton is true. The init block then binds it to the same
         * click listener as the tile.
         */
        private val expandButton: View? = if (hasExpandButton) itemView.findViewById(R.id.expand_button) else null
        /**
         * Tied to expanded, which starts as false.
         */
        override val isSwipeEnabled: Boolean
            get() = expanded
        override val isSwipeDismissible = true

        private var expanded: Boolean = false

        init {
            if (hasExpandButton) {
                val expandImageView = itemView.findViewById<AppCompatImageView>(R.id.expand_arrow)
            }
            if (hasExpandButton) clickListener.bindClickListener(this, expandButton!!)
        }

        override fun toString(): String {
            return "PreviewNotificationViewHolder{" + super.toString() + "}"
        }
    }

    /**
     * Inflates its own notification layout with no expand button and no dismiss icon. Unlike its
     * parent, swipe is always enabled.
     */
    class ExpandedNotificationViewHolder(
            handler: LauncherComponent,
            clickListener: AdapterClickListener,
            parent: ViewGroup
    ) : PreviewNotificationViewHolder(handler, clickListener, LayoutInflater.from(parent.context).inflate(R.layout.actions_tile_notification, parent, false),false, false) {
        val smallImageView: ImageView = itemView.findViewById(R.id.small_image_view)
        val headerTextDividerView: TextView = itemView.findViewById(R.id.header_text_divider)
        val headerTextView2: TextView = itemView.findViewById(R.id.header_text)
        val bigPictureView: ImageView = itemView.findViewById(R.id.big_picture)
        val chipGroup: ChipGroup = itemView.findViewById(R.id.chip_group)
        override val isSwipeEnabled: Boolean = true

        override fun toString(): String {
            return "ExpandedNotificationViewHolder{" + super.toString() + "}"
        }
    }

    class InfoViewHolder(
            handler: LauncherComponent,
            clickListener: AdapterClickListener,
            parent: ViewGroup
    ) : BaseViewHolder(handler, clickListener, LayoutInflater.from(parent.context).inflate(R.layout.tile_info, parent, false)) {
        private val backgroundView: View = itemView.findViewById(R.id.background_view)
        private val iconFrameView: View = itemView.findViewById(R.id.icon_frame)
        val actionTextView: TextView = itemView.findViewById(R.id.action_1_text)
        val iconImageView: ImageView = itemView.findViewById(R.id.icon_image_view)
        val headerTextView: TextView = itemView.findViewById(R.id.header_text_view)

        init {
            // ORs in the underline flag so the existing paint flags are kept.
            actionTextView.paintFlags = actionTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // iconManager sets the background and icon frame sizes once, when the holder is
            // created.
            handler.iconManager.applyIconSize(backgroundView)
            handler.iconManager.setViewIconSize(iconFrameView)
        }

        override fun toString(): String {
            return "InfoViewHolder{" + super.toString() + "}"
        }
    }

    /**
     * Rows count as the same by isSameItem and as unchanged by hasSameContent. With no
     * getChangePayload override, changed rows get a full rebind rather than a payload.
     */
    private class DiffCallback(oldSIList: List<BaseHSI>, newHSIList: List<BaseHSI>) : DiffUtil.Callback() {
        private val oldItems = oldSIList
        private val newItems = newHSIList

        override fun getNewListSize(): Int {
            return newItems.size
        }

        override fun getOldListSize(): Int {
            return oldItems.size
        }

        override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
            return oldItems[oldPosition].isSameItem(newItems[newPosition])
        }

        override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
            return oldItems[oldPosition].hasSameContent(newItems[newPosition])
        }
    }
}
