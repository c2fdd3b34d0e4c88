/*
 * Base of every row in the home list. A row supplies a view type and a stable id, which default to
 * the constructor values and a fresh dynamic id. Its hooks do nothing unless overridden: bind
 * calls bindViewHolder and onClick calls onItemClick, so a subclass can override either level.
 * isSameItem compares class and stable id. hasSameContent goes through the overridable isSameAs,
 * which lets a subclass treat the same row with changed data as needing a rebind.
 */
package unnamed

import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.HomeScrollbarController
import dralalio.launcher.scrollbar.SectionItem
import dralalio.launcher.util.IdGenerator
import unnamed.HomeScreenAdapter.BaseViewHolder

/**
 * One row of the shared home list (HSI = home screen item). viewType picks the holder in
 * HomeScreenAdapter.createViewHolder; stableId must stay the same for the same row across lists.
 */
abstract class BaseHSI(
    val mainViewModel: LauncherComponent,
    private val rowViewType: Int,
    private val rowId: Long = IdGenerator.nextDynamicId()
) {
    val context get() = mainViewModel.context
    open val viewType: Int get() = rowViewType
    open val stableId: Long get() = rowId
    open val spanCount: Int get() = 1
    /** Scrollbar section; sections of type 0 and 2 get no header row. */
    open val section: SectionItem get() = HomeScrollbarController.defaultSection
    /** Home category (HomeHSI): rows of the home list are sorted by type, then sortOrder. */
    open val type: Int get() = 0
    open val sortOrder: Int get() = 0
    /** Bit 4: the row shows an app whose shortcuts can be popped up. */
    open val hsiType: Int get() = 0

    open fun bind(holder: BaseViewHolder) = bindViewHolder(holder)
    open fun bindViewHolder(holder: BaseViewHolder) {}
    open fun onClick(viewHolder: BaseViewHolder, v: View) = onItemClick(viewHolder, v)
    open fun onItemClick(viewHolder: BaseViewHolder, v: View) {}
    /**
     * By default long presses go unhandled.
     */
    open fun onLongClick(viewHolder: BaseViewHolder, v: View): Boolean = false
    open fun onSwiped(position: Int, direction: Int) {}
    open fun setLabelsHidden(hidden: Boolean) {}
    open fun applySection(section: SectionItem) {}

    /**
     * Subclasses can compare extra fields here; ClockBaseItem adds its height.
     */
    open fun isSameAs(hsi: BaseHSI): Boolean = javaClass == hsi.javaClass && stableId == hsi.stableId
    fun isSameItem(other: BaseHSI): Boolean = javaClass == other.javaClass && stableId == other.stableId
    /**
     * A padding row of height 48 replaced by one of height 64 gives isSameItem true but
     * hasSameContent false.
     */
    fun hasSameContent(other: BaseHSI): Boolean = isSameAs(other)
    /** Whether applySection changed the row, so that it must be bound again. */
    open fun needsUpdate(): Boolean = false
}

/**
 * HSI, HomeScreenItem and BaseHSI name the same class and are interchangeable.
 */
typealias HSI = BaseHSI
typealias HomeScreenItem = BaseHSI
/**
 * HomeScreen is another name for HomeSection.
 */
typealias HomeScreen = HomeSection

/** A row of the home list: sorted by type (category), then sortOrder. */
interface HomeHSI {
    val type: Int
    val sortOrder: Int
}

/** A row that acts by itself when the first search result is submitted. */
interface ClickableItem<T> {
    fun onClick(view: View?)
}

/**
 * Blank row of a given height (viewType 1, tile_padding) that keeps content under the toolbar;
 * the 4-argument form is the base of home rows with a fixed id and home position (the clock).
 */
open class ClockBaseItem private constructor(
    mainViewModel: LauncherComponent, viewType: Int, id: Long, private val height: Int, private val position: Int
) : BaseHSI(mainViewModel, viewType, id), HomeHSI {
    /**
     * Every padding row shares id 262143 and home position 0, so two padding rows differ only in
     * height.
     */
    constructor(mainViewModel: LauncherComponent, height: Int) : this(mainViewModel, 1, 262143L, height, 0)
    /**
     * A height of -1 marks a row whose height bindViewHolder leaves alone.
     */
    constructor(mainViewModel: LauncherComponent, viewType: Int, id: Int, position: Int) :
            this(mainViewModel, viewType, id.toLong(), -1, position)

    /**
     * The home category is the position given to the constructor.
     */
    override val type: Int get() = position

    override fun bindViewHolder(holder: BaseViewHolder) {
        // A negative height leaves the holder's layout height untouched.
        if (height < 0) return
        val params = holder.itemView.layoutParams
        // The layout params are reassigned only when the height differs, which avoids a layout
        // request for an unchanged row.
        if (params != null && params.height != height) {
            params.height = height
            holder.itemView.layoutParams = params
        }
    }

    /**
     * The cast holds because super.isSameAs already requires the same class.
     */
    override fun isSameAs(hsi: BaseHSI): Boolean = super.isSameAs(hsi) && (hsi as ClockBaseItem).height == height
}

/** Section title row (viewType 8) that SectionIndexer puts before each new section. */
class SectionHeaderHSI(mainViewModel: LauncherComponent, private val headerSection: SectionItem) :
    BaseHSI(mainViewModel, 8, IdGenerator.getSectionId(headerSection)) {
    /**
     * The id passed to BaseHSI comes from IdGenerator.getSectionId, so the header of a given
     * section keeps its id when the list is rebuilt.
     */
    override val section: SectionItem get() = headerSection

    /**
     * The holder created for viewType 8 must be a SectionHeaderViewHolder; any other holder makes
     * this cast throw.
     */
    override fun bindViewHolder(holder: BaseViewHolder) {
        (holder as HomeScreenAdapter.SectionHeaderViewHolder).headerTextView.text = headerSection.name
    }
}
