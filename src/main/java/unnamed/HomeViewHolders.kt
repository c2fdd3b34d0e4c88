/*
 * Touch handling and view holders for the home list adapter. ItemMoveCallback turns
 * ItemTouchHelper callbacks into ItemMoveListener calls and decides, row by row, whether it may be
 * dragged vertically or swiped sideways. The holders inflate their layouts and let an
 * AdapterClickListener wire up clicks, so the adapter looks up the current item when the click
 * happens.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import unnamed.HomeScreenAdapter.BaseViewHolder

/** Binds row clicks to the adapter's current items. */
interface AdapterClickListener {
    fun bindClickListener(viewHolder: BaseViewHolder, view: View)
    fun bindLongClickListener(viewHolder: BaseViewHolder, view: View)
    fun refreshItem(viewHolder: BaseViewHolder)
}

/** Drag and swipe of rows, decided by the screen manager. */
interface ItemMoveListener {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    fun onItemSwiped(viewHolder: BaseViewHolder, direction: Int)
    fun onDragStarted(viewHolder: BaseViewHolder)
    fun onDragFinished(viewHolder: RecyclerView.ViewHolder)
    fun canMoveItem(hsi: BaseHSI): Boolean
    fun getItem(viewHolder: RecyclerView.ViewHolder): BaseHSI?
    fun bindSwipeState(viewHolder: BaseViewHolder, isActivated: Boolean)
}

/** ItemTouchHelper callback: rows the listener allows are dragged up/down; drags start from handles only. */
class ItemMoveCallback(dragDirs: Int, swipeDirs: Int, private val listener: ItemMoveListener) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // A row with no item gets no movement at all, neither drag nor swipe.
        val hsi = listener.getItem(viewHolder) ?: return 0
        val drag = if (listener.canMoveItem(hsi)) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
        // Swiping is offered only for SwipeDismissViewHolder rows that currently allow it. START
        // and END allow both directions and follow the layout direction.
        val swipe = if ((viewHolder as? HomeScreenAdapter.SwipeDismissViewHolder)?.isSwipeEnabled == true) ItemTouchHelper.START or ItemTouchHelper.END else 0
        return makeMovementFlags(drag, swipe)
    }

    /**
     * A long press never starts a drag; a drag begins only when code calls startDrag on the
     * ItemTouchHelper.
     */
    override fun isLongPressDragEnabled(): Boolean = false

    /**
     * Both positions are read from the adapter when the move happens. The listener's return value
     * tells ItemTouchHelper whether the move took place; true lets the drag continue from the new
     * spot.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        listener.onItemMove(viewHolder.adapterPosition, target.adapterPosition)

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) =
        listener.onItemSwiped(viewHolder as BaseViewHolder, direction)

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // Only the start of a drag is reported. Swipe selection and release, when viewHolder is
        // null, go to the base class alone.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder is BaseViewHolder) listener.onDragStarted(viewHolder)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // clearView runs once a row's drag or swipe animation has ended, so onDragFinished is also
        // called after swipes.
        listener.onDragFinished(viewHolder)
    }
}

/** Clock row (viewType 2): time, date and weather button; each child is clickable. */
class ClockViewHolder(mainViewModel: LauncherComponent, clickListener: AdapterClickListener, parent: ViewGroup) :
    BaseViewHolder(mainViewModel, clickListener, LayoutInflater.from(parent.context).inflate(R.layout.tile_clock, parent, false)) {
    private val clock: TextView = itemView.findViewById(R.id.clock)
    private val date: TextView = itemView.findViewById(R.id.date)
    private val weatherButton: View = itemView.findViewById(R.id.weather_button)

    init {
        clickListener.bindClickListener(this, clock)
        clickListener.bindClickListener(this, date)
        clickListener.bindClickListener(this, weatherButton)
    }

    /**
     * Let the adapter set the time and date text. Call layoutText after changing the date, so an
     * empty date stops taking space.
     */
    fun timeView(): TextView = clock
    fun dateView(): TextView = date

    /** Hides an empty date line. */
    fun layoutText() {
        // GONE rather than INVISIBLE, so an empty date line takes no height.
        date.visibility = if (date.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

/** Search result row (viewType 22). */
class SearchViewHolder(mainViewModel: LauncherComponent, clickListener: AdapterClickListener, parent: ViewGroup) :
    AsyncImageViewHolder(mainViewModel, clickListener, LayoutInflater.from(parent.context).inflate(R.layout.tile_default, parent, false))

/** Shortcut row of the add-shortcut screen (viewType 25). */
class ShortcutPreviewViewHolder(mainViewModel: LauncherComponent, clickListener: AdapterClickListener, parent: ViewGroup) :
    AsyncImageViewHolder(mainViewModel, clickListener, LayoutInflater.from(parent.context).inflate(R.layout.tile_shortcut_preview, parent, false))

/** Widget provider row of the favourites-widget picker (viewType 16). */
class WidgetPreviewViewHolder(mainViewModel: LauncherComponent, clickListener: AdapterClickListener, itemView: View, sizeIcon: Boolean) :
    AsyncImageViewHolder(mainViewModel, clickListener, itemView, true, sizeIcon)
