/*
 * Builds and runs the option list of a launcher details sheet for one AppItemInfo, ShortcutInfo,
 * WidgetItem, SesameItemInfo or EditActionsDetailsItem. At construction the details item's runtime
 * type picks a populate method. That method creates DetailItem tiles through createDetailItem or
 * createMusicItem and adds them to a SortedList, which orders them by action id and forwards every
 * change to the RecyclerView. Some tiles are held back in a separate list and appear only once the
 * expand tile is clicked. Every view holder registers setListener, which looks up the tile at
 * click time and lets the tile react. It then changes feeds, starts activities or posts events
 * through LauncherComponent, and finally closes the details unless the action returned early.
 */
package dralalio.launcher.details

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.BinarySearchUtils
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.ApplicationUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.getScreenBounds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppItemInfo
import unnamed.EditActionsDetailsItem
import unnamed.ErrorToaster
import unnamed.ItemActions
import unnamed.ItemInfo
import unnamed.SesameItemInfo
import unnamed.ShortcutInfo
import unnamed.ShortcutRequest
import unnamed.WidgetItem
import unnamed.WidgetResizeAction

class DetailsAdapter(
    private val mainViewModel: LauncherComponent,
    private val detailsInfo: DetailsManager.PendingLaunch
) : RecyclerView.Adapter<DetailsAdapter.DetailViewHolder>() {

    private val context = mainViewModel.context
    private val comparator = DetailItemComparator()
    // Items shown only after the expand item is clicked
    private val items = ArrayList<DetailItem>()
    /**
     * Read by addAppActions to add the tile and by updateItems to remove it; SortedList matches
     * the removal through the comparator and then the stable id, so both reads must yield the same
     * tile.
     */
    private val expandDetailItem by BinarySearchUtils.unsafeLazy(ExpandDetailItemFactory)
    /**
     * Keeps the visible tiles sorted by DetailItemComparator and turns every insert, removal, move
     * or change into the matching RecyclerView notification, so callers only add or remove items
     * and never notify by hand.
     */
    private val shownItems = SortedList<DetailItem>(DetailItem::class.java, object : SortedList.Callback<DetailItem>() {
        override fun compare(o1: DetailItem, o2: DetailItem) = comparator.compare(o1, o2)
        override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)
        override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position, count)
        override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition, toPosition)
        override fun onChanged(position: Int, count: Int) = notifyItemRangeChanged(position, count)
        // Identity is the stable id that getItemId also reports, so two tiles built from the same
        // action id still count as different items.
        override fun areItemsTheSame(item1: DetailItem, item2: DetailItem) = item1.stableId == item2.stableId
        // Returning false makes any tile that SortedList matches by identity count as changed, so
        // it is always rebound rather than skipped.
        override fun areContentsTheSame(oldItem: DetailItem, newItem: DetailItem) = false
    })

    /**
     * Its runtime type selects the populate method in init; the click handler also casts it back
     * for EDIT_ACTIONS_SESAME.
     */
    private val itemInfo = detailsInfo.detailsItem

    /**
     * Must stay below comparator, items and shownItems: Kotlin runs initializers in declaration order
     * and the populate calls use all three.
     */
    init {
        // getItemId supplies each tile's stableId; RecyclerView only accepts this call before an
        // observer is registered, which holds inside the constructor.
        setHasStableIds(true)
        // Any other type throws, so construction fails instead of yielding an adapter with no
        // tiles.
        when (itemInfo) {
            is AppItemInfo -> populateApp(itemInfo)
            is ShortcutInfo -> populateShortcut(itemInfo)
            is WidgetItem -> populateWidget(itemInfo)
            is SesameItemInfo -> populateSesame(itemInfo)
            is EditActionsDetailsItem -> populateActions(itemInfo)
            else -> throw SwitchCaseException("wrong itemInfo type")
        }
    }

    /**
     * Maps an action id to a default-layout tile with icon, header and optional summary, starting
     * from the defaults below and overriding only what each branch sets. For example
     * APP_BLACKLIST_SYS keeps the default header, takes the crossed-eye icon and gets
     * uninstall_system_app_text as summary. Ids with no branch, such as EXPAND or WIDGET_SELECT,
     * throw SwitchCaseException.
     */
    private fun createDetailItem(id: Int): DetailItem {
        var icon = R.drawable.ic_outline_delete_24dp
        var header = R.string.app_options_blacklist_add
        // Zero means no summary; it becomes a null summaryText below, which hides the summary view
        // when the tile is bound.
        var summary = 0

        when (id) {
            APP_INSTALL -> {
                header = R.string.install_drop_target_label
                icon = R.drawable.ic_outline_get_app_24px
            }
            APP_SUGGEST_REMOVE -> {
                header = R.string.app_options_suggestion_remove
                summary = R.string.app_options_suggestion_remove_summary
                icon = R.drawable.ic_block_white_24dp
            }
            APP_SUGGEST_ADD -> {
                header = R.string.app_options_suggestions_add
                summary = R.string.app_options_suggestions_add_summary
                icon = R.drawable.ic_done_white_24dp
            }
            APP_SET_DEFAULT_CLOCK -> {
                header = R.string.app_options_default_clock
                icon = R.drawable.ic_outline_clock_24dp
            }
            APP_UNHIDE -> {
                header = R.string.app_options_blacklist_remove
                icon = R.drawable.ic_outline_visibility_24px
            }
            APP_FAV_ADD, APP_FAV_ADD_PINNED -> {
                icon = R.drawable.ic_round_star_border_24px
                header = R.string.app_options_favorite
            }
            APP_FAV_ADD_UNHIDE -> {
                summary = R.string.app_options_favorite_from_blacklist_summary
                icon = R.drawable.ic_round_star_border_24px
                header = R.string.app_options_favorite
            }
            APP_FAV_REMOVE -> {
                header = R.string.app_options_remove_from_favorites
                icon = R.drawable.ic_clear_black_24dp
            }
            ITEM_MUSIC -> {
                header = R.string.app_options_music
                icon = R.drawable.ic_outline_music_note_24px
            }
            ITEM_RENAME -> {
                header = R.string.app_options_rename
                icon = R.drawable.ic_outline_title_24px
            }
            ITEM_EDIT_ICON -> {
                header = R.string.app_options_edit_icon
                icon = R.drawable.ic_outline_image_24px
            }
            APP_BLACKLIST_SYS ->
            {
                summary = R.string.uninstall_system_app_text
                icon = R.drawable.ic_outline_eye_crossed_24dp
            }
            // Only the icon changes here, so this tile keeps the default blacklist-add header and
            // has no summary.
            APP_BLACKLIST ->
                icon = R.drawable.ic_outline_eye_crossed_24dp
            // Keeps the default delete icon.
            APP_UNINSTALL -> {
                header = R.string.uninstall_drop_target_label
            }
            WIDGET_RESIZE -> {
                header = R.string.app_options_widget_resize
                icon = R.drawable.ic_crop_black_24dp
            }
            WIDGET_REPLACE -> {
                header = R.string.app_options_widget_replace
                icon = R.drawable.ic_autorenew_black_24dp
            }
            WIDGET_REMOVE -> {
                header = R.string.app_options_widget_remove
                icon = R.drawable.ic_clear_black_24dp
            }
            WIDGET_RECONFIGURE -> {
                header = R.string.app_options_widget_reconfigure
                icon = R.drawable.settings_gear
            }
            SHORTCUT_UNPINNED, SHORTCUT_PINNED_SUGGESTED -> {
                header = R.string.app_options_shortcut_add
                icon = R.drawable.ic_outline_alphabet_24dp
            }
            // Keeps the default delete icon while swapping the header to the remove text.
            SHORTCUT_PINNED -> {
                header = R.string.app_options_shortcut_remove
            }
            EDIT_ACTIONS_SESAME -> {
                header = R.string.app_options_actions_add_sesame
                icon = R.drawable.ic_outline_sesame_24dp
            }
            EDIT_ACTIONS_SHORTCUT -> {
                header = R.string.app_options_actions_add_shortcut
                icon = R.drawable.ic_baseline_link_24px
            }
            EDIT_ACTIONS_APP -> {
                header = R.string.app_options_actions_add_app
                icon = R.drawable.ic_outline_squircle_24dp
            }
            else -> throw SwitchCaseException(id)
        }

        // The !! throws if the icon resource cannot be loaded.
        val drawable = ContextCompat.getDrawable(context, icon)!!
        val headerText = context.getText(header)
        val summaryText = when (summary) {
            0 -> null
            else -> context.getText(summary)
        }

        // Each call draws a new sequence id, so the same action built twice yields two distinct
        // items for SortedList and RecyclerView.
        return DrawableDetailItem(
            id, IdGenerator.nextSequenceId(), DetailItem.TYPE_TILE_DEFAULT,
            drawable, headerText, summaryText
        )
    }

    /**
     * Returns the item the actions operate on: the details item itself when it is an ItemInfo, or
     * the item wrapped by an EditActionsDetailsItem; any other value throws. It is called afresh
     * on every click instead of being cached.
     */
    private fun resolveAppInfo(): ItemInfo {
        val itemInfo = detailsInfo.detailsItem
        return when (itemInfo) {
            is ItemInfo -> itemInfo
            is EditActionsDetailsItem -> itemInfo.detailsItem
            else -> throw SwitchCaseException(itemInfo.toString())
        }
    }

    /**
     * EDIT_ACTIONS_APP is always offered; EDIT_ACTIONS_SESAME only when the item carries an
     * intent, which the click handler relies on when it unwraps that intent with !!.
     */
    private fun populateActions(itemInfo: EditActionsDetailsItem) {
        val options = ArrayList<DetailItem>(8)
        addItem(options, EDIT_ACTIONS_APP)
        if (itemInfo.intent != null) {
            addItem(options, EDIT_ACTIONS_SESAME)
        }
        shownItems.addAll(options)
    }

    /**
     * Chooses layout and holder class from the layoutType that getItemViewType reported. The
     * holder class has to match what the tile's bind casts to: default and secondary tiles need a
     * TileViewHolder, switch tiles a SwitchViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailViewHolder {
        val view: View
        return when (viewType) {
            DetailItem.TYPE_EXPAND -> {
                view = LayoutInflater.from(parent.context).inflate(
                        R.layout.detail_expand, parent, false)
                DetailViewHolder(view, this, mainViewModel)
            }
            DetailItem.TYPE_TILE_DEFAULT -> {
                view = LayoutInflater.from(parent.context).inflate(
                        R.layout.detail_tile_default, parent, false)
                TileViewHolder(view, this, mainViewModel)
            }
            DetailItem.TYPE_TILE_SWITCH -> {
                view = LayoutInflater.from(parent.context).inflate(
                        R.layout.detail_tile_switch, parent, false)
                SwitchViewHolder(view, this, mainViewModel)
            }
            DetailItem.TYPE_TILE_DIVIDER -> {
                view = LayoutInflater.from(parent.context).inflate(
                        R.layout.detail_tile_divider, parent, false)
                DetailViewHolder(view, this, mainViewModel)
            }
            DetailItem.TYPE_TILE_SECONDARY -> {
                view = LayoutInflater.from(parent.context).inflate(
                        R.layout.detail_tile_secondary, parent, false)
                TileViewHolder(view, this, mainViewModel)
            }
            DetailItem.TYPE_TILE_PADDING -> {
                view = LayoutInflater.from(parent.context).inflate(
                        R.layout.detail_tile_padding, parent, false)
                DetailViewHolder(view, this, mainViewModel)
            }
            DetailItem.TYPE_TILE_TITLE -> {
                view = LayoutInflater.from(parent.context).inflate(
                        R.layout.detail_tile_title, parent, false)
                DetailViewHolder(view, this, mainViewModel)
            }
            DetailItem.TYPE_TILE_NSC -> {
                view = LayoutInflater.from(parent.context).inflate(
                    R.layout.detail_tile_nsc, parent, false)
                IconViewHolder(view, this, mainViewModel)
            }
            else -> throw SwitchCaseException(viewType)
        }
    }

    /**
     * Offers only the suggested-pin action; the click handler then casts the resolved item to
     * SesameItemInfo, which this branch guarantees.
     */
    private fun populateSesame(itemInfo: SesameItemInfo) {
        val options = ArrayList<DetailItem>(8)
        addItem(options, SHORTCUT_PINNED_SUGGESTED)
        shownItems.addAll(options)
    }

    /**
     * Reveals the deferred tiles by merging them into the sorted list, then drops the expand tile
     * so it cannot be clicked again.
     */
    private fun updateItems() {
        shownItems.addAll(items)
        shownItems.remove(expandDetailItem)
    }

    /**
     * When bit value 2 of flags is set the shortcut gets the full app action set plus
     * SHORTCUT_PINNED, otherwise only SHORTCUT_UNPINNED. Both click branches cast the resolved
     * item to ShortcutInfo, which this method's input guarantees.
     */
    private fun populateShortcut(itemInfo: ShortcutInfo) {
        val options = ArrayList<DetailItem>(8)
        if ((itemInfo.flags and 2) != 0) {
            addAppActions(resolveAppInfo(), options)
            addItem(options, SHORTCUT_PINNED)
        } else addItem(options, SHORTCUT_UNPINNED)

        shownItems.addAll(options)
    }

    override fun getItemCount() = shownItems.size()

    /**
     * The layout type, not the action id, is the view type, so tiles of different actions share
     * recycled holders.
     */
    override fun getItemViewType(position: Int) = shownItems[position].layoutType

    /**
     * Widgets always get exactly these three tiles, with no deferred or expand tile.
     */
    private fun populateWidget(itemInfo: WidgetItem) {
        val options = ArrayList<DetailItem>(8)
        addItem(options, WIDGET_RESIZE)
        addItem(options, WIDGET_REPLACE)
        addItem(options, WIDGET_REMOVE)
        shownItems.addAll(options)
    }

    private fun populateApp(itemInfo: AppItemInfo) {
        val options = ArrayList<DetailItem>(8)
        addAppActions(resolveAppInfo(), options)
        shownItems.addAll(options)
    }

    /**
     * Appends the app-level tiles to options based on feed membership, draggability and screen id,
     * and may park tiles in items for later. Worked case, ignoring the music tile: a draggable,
     * non-system app in allFeed that is neither favourite nor hidden, on screen 3, gets rename,
     * edit icon, uninstall, suggest-add, fav-add and blacklist, which SortedList shows as
     * APP_SUGGEST_ADD (2), APP_FAV_ADD (5), ITEM_RENAME (11), ITEM_EDIT_ICON (12), APP_BLACKLIST
     * (14), APP_UNINSTALL (17).
     */
    private fun addAppActions(itemInfo: ItemInfo, options: MutableList<DetailItem>) {
        val feedManager = mainViewModel.feedManager

        // screenId 6 or 0 enables the favorite-remove and suggestion-remove checks below. 9
        // or 10, or a non-draggable item, suppresses every hide/unhide/favorite tile.
        val hidden = detailsInfo.screenId == 6 ||
                detailsInfo.screenId == 0

        val isFavorite = feedManager.favoritesFeed.contains(itemInfo)
        val isMustHide = feedManager.hiddenFeed.contains(itemInfo)
        val isVisible = feedManager.allFeed.contains(itemInfo)
        // Only an AppItemInfo with its hidden flag set counts as system; it loses the uninstall
        // tile and gets the system blacklist variant.
        val isSystem = itemInfo is AppItemInfo && itemInfo.hidden
        val isDraggable = itemInfo.isDraggable
        val restricted = !isDraggable || detailsInfo.screenId == 9 ||
                detailsInfo.screenId == 10

        // Draggable items get rename and edit-icon, non-draggable ones get install instead, so
        // exactly one of these two branches applies.
        if (isDraggable) {
            addItem(options, ITEM_RENAME)
            addItem(options, ITEM_EDIT_ICON)
        }

        if (!isDraggable) {
            addItem(options, APP_INSTALL)
        }

        if (itemInfo is AppItemInfo && !isSystem && isDraggable) {
            addItem(options, APP_UNINSTALL)
        }

        if (isVisible) {
            addItem(options, APP_SUGGEST_ADD)
        }

        if (hidden) {
            if (isFavorite) {
                addItem(options, APP_FAV_REMOVE)
            }

            // Suggest-remove needs the item to be in recentFeed while absent from both
            // favoritesFeed and allFeed.
            if (!isFavorite && !isVisible &&
                mainViewModel.feedManager.recentFeed.contains(itemInfo)
            ) {
                addItem(options, APP_SUGGEST_REMOVE)
            }
        }

        if (!restricted) {
            if (isMustHide) {
                // The system-app note is a disabled secondary tile built with the summary-only
                // constructor, so clicks on it are ignored.
                if (isSystem && isDraggable) {
                    options.add(DrawableDetailItem(
                        APP_BLACKLIST_SYS_UNHIDE, IdGenerator.nextSequenceId(),
                        DetailItem.TYPE_TILE_SECONDARY,
                        mainViewModel.context.getText(R.string.uninstall_system_app_text)
                    ))
                }
                addItem(options, APP_UNHIDE)
                if (!isFavorite) {
                    addItem(options, APP_FAV_ADD_UNHIDE)
                }
            } else {
                // Not hidden: offer favourite-add unless already a favourite, then the plain or
                // system blacklist tile.
                if (!isFavorite) {
                    addItem(options, APP_FAV_ADD)
                }
                addItem(options, if (isSystem) {
                    APP_BLACKLIST_SYS
                } else {
                    APP_BLACKLIST
                })
            }
        }

        // May be null, in which case no music tile is offered at all.
        val homeSection = mainViewModel.homeScreen.getHomeScreen()

        val isMusic = feedManager.popularFeed.contains(itemInfo)
        // Non-app items use -1, which can never match the 10 checked below.
        val lastUsed = if (itemInfo is AppItemInfo) {
            itemInfo.lastUsed
        } else {
            -1L
        }
        if (homeSection != null && homeSection.mediaSection.isMediaCategoryEnabled()) {
            // Shown at once, reflecting current membership, when the item is already in
            // popularFeed or lastUsed equals 10; otherwise an unchecked switch is deferred to
            // items behind the expand tile.
            if (isMusic || lastUsed == 10L) {
                options.add(createMusicItem(ITEM_MUSIC, isMusic))
            } else {
                items.add(createMusicItem(ITEM_MUSIC, false))
            }
        }
        // Deferred items are reached through the expand tile
        if (items.isNotEmpty()) options.add(expandDetailItem)
    }

    /**
     * Builds the switch tile for ITEM_MUSIC; any other id throws, which is what addItem relies on
     * when isOn is given. The checked state is fixed at creation.
     */
    private fun createMusicItem(id: Int, isMusic: Boolean): SwitchDetailItem {
        if (id != ITEM_MUSIC) throw SwitchCaseException(id)

        return SwitchDetailItem(ITEM_MUSIC, IdGenerator.nextSequenceId(),
            DetailItem.TYPE_TILE_SWITCH,
            ContextCompat.getDrawable(context, R.drawable.ic_outline_music_note_24px)!!,
            context.getText(R.string.app_options_music),
            context.getText(R.string.app_options_music_summary),
            isMusic)
    }

    /**
     * Stops any animation left on the view so it does not carry over when the holder is reused for
     * another position.
     */
    override fun onViewRecycled(holder: DetailViewHolder) {
        super.onViewRecycled(holder)
        holder.itemView.clearAnimation()
    }

    /**
     * Reports the tile's sequence-based id, matching setHasStableIds(true) in init.
     */
    override fun getItemId(position: Int) = shownItems[position].stableId

    /**
     * Orders tiles by action id, then by order; since order is 0 for every DetailItem, the action
     * id alone decides, e.g. APP_INSTALL (0) against APP_FAV_ADD (5) gives -5, so install comes
     * first. The ids are small, so the subtraction cannot overflow.
     */
    class DetailItemComparator : Comparator<DetailItem> {
        override fun compare(detailItem1: DetailItem, detailItem2: DetailItem): Int {
            val compareType = detailItem1.type - detailItem2.type
            return when (compareType) {
                0 -> detailItem1.order - detailItem2.order
                else -> compareType
            }
        }
    }

    /**
     * A non-null isOn routes to createMusicItem and so only works for ITEM_MUSIC; every other id
     * goes through createDetailItem.
     */
    private fun addItem(dataSet: MutableList<DetailItem>, type: Int, isOn: Boolean? = null) {
        dataSet.add(if (isOn != null) {
            createMusicItem(type, isOn)
        } else {
            createDetailItem(type)
        })
    }

    /**
     * Installs the single click handler that every holder uses. The position is read at click time
     * because SortedList inserts and removals shift tiles after binding; NO_POSITION, seen while a
     * holder is being removed or laid out, is ignored.
     */
    private fun setListener(holder: DetailViewHolder, view: View) {
        view.setOnClickListener { v ->
            holder.adapterPosition.let {
                if (it == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = shownItems[it]
                // Disabled tiles, including plain DetailItem and summary-only tiles, swallow the
                // click.
                if (!item.isEnabled) return@setOnClickListener
                val type = item.type

                // Runs before the action so a switch tile has already flipped its view when its
                // state is read below.
                item.onItemClick(holder, v)

                when (holder) {
                    // The switch has already been toggled by onItemClick
                    is SwitchViewHolder -> {
                        val isChecked = holder.switchView.isChecked
                        when (type) {
                            ITEM_MUSIC -> (if (isChecked) {
                                mainViewModel.feedManager.popularFeed.add(resolveAppInfo())
                            } else {
                                mainViewModel.feedManager.popularFeed.remove(resolveAppInfo())
                            })

                            else -> throw SwitchCaseException(item.type)
                        }
                        // Switch tiles leave without logging or closing, so the details stay open
                        // after a toggle.
                        return@setOnClickListener
                    }
                }

                // Every non-switch click is logged with its action id before the action runs,
                // including ones that return early.
                mainViewModel.eventLogger.logNotificationEvent(type)

                when (type) {
                    APP_INSTALL -> {
                        val intent = ApplicationUtils.getMarketIntent(
                            context, resolveAppInfo().packageUser.packageName)
                        BinarySearchUtils.startActivity(context, intent, view.getScreenBounds())
                    }
                    // After allFeed changes, the home screen is rebound only when the current
                    // screen id is not 6 and the home screen is in the adapter.
                    APP_SUGGEST_REMOVE -> {
                        mainViewModel.feedManager.allFeed.add(resolveAppInfo())
                        if (mainViewModel.homeScreen.currentScreenId != 6 &&
                            mainViewModel.homeScreen.getHomeScreen().isInAdapter) {
                            mainViewModel.homeScreen.getHomeScreen().bind()
                        }
                    }
                    APP_SUGGEST_ADD -> {
                        mainViewModel.feedManager.allFeed.remove(resolveAppInfo())
                    }
                    // No action, but the click is still logged and the details closed.
                    APP_SET_DEFAULT_CLOCK, ITEM_RESET_TITLE -> {}
                    APP_UNHIDE -> {
                        mainViewModel.feedManager.hiddenFeed.remove(resolveAppInfo())
                    }
                    APP_FAV_ADD, APP_FAV_ADD_UNHIDE -> {
                        mainViewModel.feedManager.favoritesFeed.add(resolveAppInfo())
                        // More than the 8 favourites that the too-many-favourites dialog recommends.
                        if (mainViewModel.feedManager.favoritesFeed.items.size > 8) mainViewModel.tasks.postAction(10)
                        // The all-apps screen is rebound unless the current screen id is 6 or 2 or
                        // the home screen is not in the adapter.
                        val level = mainViewModel.homeScreen.currentScreenId
                        if (level != 6 &&
                            level != 2 &&
                            mainViewModel.homeScreen.getHomeScreen().isInAdapter) {
                            mainViewModel.homeScreen.getAllAppsScreen().bind()
                        }
                    }
                    APP_FAV_REMOVE -> {
                        mainViewModel.feedManager.favoritesFeed.remove(resolveAppInfo())
                    }
                    // Rename and edit-icon post a value to actionEvent and return before
                    // closeDetails, leaving the details open.
                    ITEM_RENAME -> {
                        detailsInfo.actionEvent.setInt(23)
                        return@setOnClickListener
                    }
                    ITEM_EDIT_ICON -> {
                        detailsInfo.actionEvent.setInt(24)
                        return@setOnClickListener
                    }
                    APP_BLACKLIST, APP_BLACKLIST_SYS -> {
                        mainViewModel.feedManager.hiddenFeed.add(resolveAppInfo())
                    }
                    // The cast holds because addAppActions only offers uninstall for an
                    // AppItemInfo.
                    APP_UNINSTALL -> (resolveAppInfo() as AppItemInfo).uninstall()
                    // Reveals the deferred tiles and returns, so the details stay open.
                    EXPAND -> {
                        updateItems()
                        return@setOnClickListener
                    }
                    WIDGET_RESIZE -> {
                        mainViewModel.overlayQueue.add(WidgetResizeAction(mainViewModel))
                    }
                    WIDGET_REPLACE -> ItemActions.show(mainViewModel)
                    WIDGET_REMOVE -> {
                        mainViewModel.feedManager.widgetFeed.replace(null)
                    }
                    WIDGET_SELECT -> {
                        val pinnedItem = mainViewModel.feedManager.widgetFeed.feedItem
                        if (pinnedItem != null) {
                            mainViewModel.detailsManager.launch(pinnedItem, v)
                        } else {
                            ItemActions.show(mainViewModel)
                        }
                    }
                    SHORTCUT_UNPINNED -> {
                        mainViewModel.shortcutHelper.pinShortcut(resolveAppInfo() as ShortcutInfo)
                    }
                    SHORTCUT_PINNED_SUGGESTED -> {
                        mainViewModel.shortcutHelper.pinSesameShortcut(
                            (resolveAppInfo() as SesameItemInfo).sesameShortcut)
                    }
                    SHORTCUT_PINNED -> mainViewModel.shortcutHelper.unpinShortcut(
                        resolveAppInfo() as ShortcutInfo)
                    EDIT_ACTIONS_SESAME -> {
                        // itemInfo here is the adapter's property, which for this action is the
                        // EditActionsDetailsItem handled by populateActions.
                        BinarySearchUtils.startActivity(mainViewModel.context, (itemInfo as EditActionsDetailsItem).intent!!)
                    }
                    EDIT_ACTIONS_APP -> {
                        // Runs in mainViewModel's coroutine scope; closeDetails below runs as soon
                        // as this is launched, not after it finishes. A null feed or a null result
                        // from setHsi shows the error toast.
                        mainViewModel.launch {
                            val appWidgetTile = withContext(Dispatchers.Main) {
                                mainViewModel.feedManager.createFeedForItem(resolveAppInfo())
                            }
                            if (appWidgetTile == null || mainViewModel.homeScreen.getHomeScreen().setHsi(
                                    ShortcutRequest(
                                        mainViewModel,
                                        resolveAppInfo(),
                                        appWidgetTile
                                    ),
                                    false
                                ) == null) {
                                ErrorToaster.show(context)
                            }
                        }
                    }
                    else -> throw SwitchCaseException(item.type)
                }

                // Reached by every action that did not return early.
                mainViewModel.detailsManager.closeDetails(false)
            }
        }
    }

    /**
     * Binding is delegated to the tile, which casts the holder to the class its layout type
     * produced.
     */
    override fun onBindViewHolder(holder: DetailViewHolder, position: Int) {
        shownItems[position].bind(holder)
    }

    /**
     * Every holder, whatever its layout, registers the adapter's click listener on its root view
     * at construction; whether a click does anything is decided by the tile's isEnabled.
     */
    open class DetailViewHolder(
        itemView: View, adapter: DetailsAdapter, mainViewModel: LauncherComponent
    ) : RecyclerView.ViewHolder(itemView) {

        init {
            adapter.setListener(this, itemView)
        }
    }

    @Suppress("UNUSED_VARIABLE")
    class IconViewHolder(
        itemView: View, adapter: DetailsAdapter, mainViewModel: LauncherComponent
    ) : DetailViewHolder(itemView, adapter, mainViewModel) {

        init {
            val iconView: ImageView = itemView.findViewById(R.id.icon_image_view)
            val headerView: TextView = itemView.findViewById(R.id.header_text_view)
        }
    }

    open class TileViewHolder(
        itemView: View, adapter: DetailsAdapter, mainViewModel: LauncherComponent
    ) : DetailViewHolder(itemView, adapter, mainViewModel) {

        /**
         * Nullable so layouts lacking any of these views still bind; DrawableDetailItem.bind skips
         * the missing ones.
         */
        val titleView: TextView? = itemView.findViewById(R.id.header_text_view)
        val iconView: ImageView? = itemView.findViewById(R.id.icon_image_view)
        val summaryView: TextView? = itemView.findViewById(R.id.summary_text_view)
    }

    class SwitchViewHolder(
        itemView: View, adapter: DetailsAdapter, mainViewModel: LauncherComponent
    ) : TileViewHolder(itemView, adapter, mainViewModel) {

        /**
         * The switch layout must contain compound_button; assigning a null lookup to this non-null
         * property fails when the holder is created.
         */
        val switchView: SwitchCompat = itemView.findViewById(R.id.compound_button)
    }

    /**
     * Base tile: type is the action id, which both picks the click action and sets the sort rank;
     * stableId identifies it to SortedList and RecyclerView; layoutType picks the holder. It binds
     * nothing and is disabled by default.
     */
    open class DetailItem(val type: Int, val stableId: Long, val layoutType: Int) {

        open fun bind(viewHolder: RecyclerView.ViewHolder) { }

        val order = 0

        open val isEnabled: Boolean
            get() = false

        open fun onItemClick(viewHolder: RecyclerView.ViewHolder, v: View) {}

        /**
         * View types for onCreateViewHolder, a separate number space from the action ids.
         */
        companion object {
            const val TYPE_TILE_SWITCH = 0
            const val TYPE_EXPAND = 1
            const val TYPE_TILE_DEFAULT = 2
            const val TYPE_TILE_DIVIDER = 3
            const val TYPE_TILE_SECONDARY = 4
            const val TYPE_TILE_TITLE = 5
            const val TYPE_TILE_PADDING = 6
            const val TYPE_TILE_NSC = 7
        }
    }

    /**
     * A content-free tile that accepts clicks, used for the expand tile.
     */
    class EnabledDetailItem(
        type: Int, stableId: Long, layoutType: Int
    ) : DetailItem(type, stableId, layoutType) {

        override val isEnabled: Boolean = true
    }

    /**
     * Tile with optional icon, title and summary, enabled unless built through the summary-only
     * constructor.
     */
    open class DrawableDetailItem : DetailItem {

        private val icon: Drawable?
        private val summary: CharSequence?
        private val text: CharSequence?

        private var _enabled = true

        override val isEnabled: Boolean
            get() = _enabled

        fun setEnabled(isEnabled: Boolean) {
            _enabled = isEnabled
        }

        constructor(
            type: Int, stableId: Long, layoutType: Int, icon: Drawable?,
            text: CharSequence?, summary: CharSequence?
        ) : super(type, stableId, layoutType) {
            this.icon = icon
            this.text = text
            this.summary = summary
        }

        /**
         * Summary-only tile with no icon or title, disabled so clicks on it are ignored; used for
         * the system-app note.
         */
        constructor(
            type: Int, stableId: Long, layoutType: Int, summary: CharSequence
        ) : this(type, stableId, layoutType, null, null, summary) {
            setEnabled(false)
        }

        override fun bind(viewHolder: RecyclerView.ViewHolder) {
            super.bind(viewHolder)
            // The holder must be a TileViewHolder or this cast throws.
            val viewHolder = viewHolder as TileViewHolder
            viewHolder.iconView?.setImageDrawable(icon)
            viewHolder.titleView?.text = text
            viewHolder.summaryView?.run {
                // Both visibility states are set because holders are recycled and may arrive with
                // the summary hidden or shown by a previous tile.
                if (summary.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    this.text = summary
                }
            }
        }
    }

    /**
     * Switch variant whose checked state is fixed when the tile is created.
     */
    class SwitchDetailItem(
        type: Int, stableId: Long, layoutType: Int, icon: Drawable, header: CharSequence,
        sequence: CharSequence?, private val checked: Boolean
    ) : DrawableDetailItem(type, stableId, layoutType, icon, header, sequence) {

        override fun bind(viewHolder: RecyclerView.ViewHolder) {
            super.bind(viewHolder)
            viewHolder as SwitchViewHolder
            // The switch is set from the creation-time value on every bind.
            viewHolder.switchView.isChecked = checked
        }

        /**
         * Only flips the view; the click handler then reads the new state and updates popularFeed.
         */
        override fun onItemClick(viewHolder: RecyclerView.ViewHolder, v: View) {
            super.onItemClick(viewHolder, v)
            viewHolder as SwitchViewHolder
            viewHolder.switchView.toggle()
        }
    }

    /**
     * Action ids, each also the sort rank of its tile through DetailItemComparator, so a smaller
     * id appears earlier in the list.
     */
    companion object DetailItemCompanion {
        const val APP_INSTALL = 0
        const val APP_SUGGEST_REMOVE = 1
        const val APP_SUGGEST_ADD = 2
        const val APP_SET_DEFAULT_CLOCK = 3
        const val APP_UNHIDE = 4
        const val APP_FAV_ADD = 5
        const val APP_FAV_ADD_UNHIDE = 6
        const val APP_FAV_REMOVE = 7
        const val APP_FAV_ADD_PINNED = 9
        const val ITEM_MUSIC = 10
        const val ITEM_RENAME = 11
        const val ITEM_EDIT_ICON = 12
        const val APP_BLACKLIST = 14
        const val APP_BLACKLIST_SYS = 15
        const val APP_BLACKLIST_SYS_UNHIDE = 16
        const val APP_UNINSTALL = 17
        const val EXPAND = 18
        const val ITEM_RESET_TITLE = 19
        const val WIDGET_RESIZE = 21
        const val WIDGET_REPLACE = 22
        const val WIDGET_REMOVE = 23
        const val WIDGET_RECONFIGURE = 24
        const val WIDGET_SELECT = 25
        const val SHORTCUT_UNPINNED = 26
        const val SHORTCUT_PINNED_SUGGESTED = 27
        const val SHORTCUT_PINNED = 28
        const val EDIT_ACTIONS_SESAME = 29
        const val EDIT_ACTIONS_SHORTCUT = 30
        const val EDIT_ACTIONS_APP = 31
    }
}
