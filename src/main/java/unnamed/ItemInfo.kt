/*
 * Base for launcher items that carry a label, a sort section, two ordering values and an icon,
 * identified by a PackedCoordinate. Subclasses call bind to fill the lateinit label,
 * normalizedLabel and section, and reading them before that throws. The companion picks the sort
 * comparator from a shared preference. setImageAsync loads previewIcon once on the IO dispatcher
 * within the model's scope, caches it on the item and hands it to a view holder. Equality and
 * hashing depend only on infoID.
 */
package unnamed

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.details.DetailsItem
import dralalio.launcher.savesystem.sql.PackedCoordinate
import dralalio.launcher.scrollbar.SectionItem
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.PackageUser
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class ItemInfo(
    protected val level0: LauncherModel,
    val packageUser: PackageUser,
    val infoID: PackedCoordinate
) : DetailsItem {
    companion object {
        fun getComparator(level0: LauncherModel): Comparator<ItemInfo> {
            // When the preference is missing, the default true selects smart sort.
            return if (level0.sharedPreferences.getBoolean(
                    "dralalio.launcher.key.SMART_SORT",
                    true
                )
            ) {
                smartSortComparator()
            } else {
                alphabeticComparator()
            }
        }

        fun alphabeticComparator(): Comparator<ItemInfo> {
            return AlphabeticComparator
        }

        fun smartSortComparator(): Comparator<ItemInfo> {
            return SmartSortComparator
        }

        /**
         * Sorts by section, then normalized label, then column descending; with equal section and
         * label and columns 3 and 5, the result is 5 - 3 = 2, so the item in column 5 comes first.
         */
        private object AlphabeticComparator: Comparator<ItemInfo> {
            override fun compare(o1: ItemInfo, o2: ItemInfo): Int {
                val c = o1.section.compareTo(o2.section)
                if (c != 0) return c

                val d = o1.normalizedLabel.compareTo(o2.normalizedLabel)
                if (d != 0) return d

                return o2.infoID.column - o1.infoID.column
            }
        }

        /**
         * Sorts by section ascending, then primaryOrder and secondaryOrder descending, then label,
         * then column descending; with primaryOrder 7 for o1 and 2 for o2, the result is 2 - 7 =
         * -5, so o1 sorts first.
         */
        private object SmartSortComparator: Comparator<ItemInfo> {
            override fun compare(o1: ItemInfo, o2: ItemInfo): Int {
                val c = o1.section.compareTo(o2.section)
                if (c != 0) return c

                val d = o2.primaryOrder - o1.primaryOrder
                if (d != 0) return d

                val e = o2.secondaryOrder - o1.secondaryOrder
                if (e != 0) return e

                val f = o1.normalizedLabel.compareTo(o2.normalizedLabel)
                if (f != 0) return f
                return o2.infoID.column - o1.infoID.column
            }
        }
    }

    protected val context = level0.context

    val primaryOrder: Int
        get() = primaryOrderCounter.get()
    /**
     * The order values live in AtomicIntegers, so each single read or write of them is atomic
     * across threads.
     */
    private val primaryOrderCounter = AtomicInteger()
    val secondaryOrder: Int
        get() = secondaryOrderCounter.get()
    private val secondaryOrderCounter = AtomicInteger()

    lateinit var label: String
        private set
    lateinit var normalizedLabel: String
        private set
    lateinit var section: SectionItem
        private set
    /**
     * Starting at 0 makes the first shouldRefresh call return true.
     */
    private var nextUpdateTime: Long = 0L

    private var iconDrawable: Drawable? = null
    /**
     * Once true, setImageAsync reuses the cached drawable instead of loading previewIcon again.
     */
    override var iconLoaded = false

    /**
     * itemId reads the row, while requireId and bind check the column.
     */
    val itemId: Int
        get() = infoID.row

    val info: PackedCoordinate
        get() = infoID

    override val title: String
        get() = label

    override val icon: Drawable?
        get() = iconDrawable

    abstract override val previewIcon: Drawable?

    abstract val isSelectable: Boolean

    open val isDraggable: Boolean
        get() = true

    /**
     * Every selectable item reports a custom icon.
     */
    override val hasCustomIcon: Boolean
        get() = isSelectable

    open fun setIcon(drawable: Drawable?) {
        iconDrawable = drawable
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ItemInfo) return false

        // Two items with the same infoID are equal whatever their labels, which keeps them
        // consistent with hashCode.
        return infoID == other.infoID
    }

    override fun hashCode(): Int {
        return infoID.hashCode()
    }

    override fun toString(): String {
        return "$label($infoID)"
    }

    fun requireId(): ItemInfo {
        // A column of 0 is treated as an unassigned id.
        if (infoID.column == 0) throw IllegalStateException("ItemInfo ID is 0")
        return this
    }

    /**
     * Returns true at most once per window: a call with now = 1000 returns true and moves
     * nextUpdateTime to 1801000, so a call at 1800999 returns false.
     */
    fun shouldRefresh(now: Long): Boolean {
        if (now < nextUpdateTime) return false

        // 30 minutes
        nextUpdateTime = now + 1800000L
        return true
    }

    fun setPrimaryOrder(order: Int) {
        primaryOrderCounter.set(order)
    }

    protected fun bind(
        id: Int,
        label: String,
        normalizedLabel: String,
        icon: Drawable?,
        x: Int,
        section: SectionItem,
        primaryOrder: Int,
        secondaryOrder: Int
    ) {
        // Binding an item whose id differs from its own coordinate column throws
        // IllegalArgumentException.
        require(id == infoID.column) { "id doesn't match: $id vs ${infoID.column}" }
        this.label = label
        this.normalizedLabel = normalizedLabel
        this.section = section
        this.primaryOrderCounter.set(primaryOrder)
        this.secondaryOrderCounter.set(secondaryOrder)

        setIcon(icon)
        // A null icon leaves iconLoaded false, so a later setImageAsync will load previewIcon.
        iconLoaded = this.icon != null
    }

    fun setImageAsync(asyncImageViewHolder: AsyncImageViewHolder) {
        if (iconLoaded) {
            asyncImageViewHolder.applyIconDrawable(icon)
            return
        }

        // The load runs in level0's scope; previewIcon is computed on IO, and the result is then
        // cached on the item.
        val job = level0.launch {
            val icon = withContext(Dispatchers.IO) {
                previewIcon
            }
            setIcon(icon)
            iconLoaded = true
            // After the load, the drawable is cached even if the job was cancelled in the
            // meantime, but only a still-active job updates the holder.
            if (isActive) {
                asyncImageViewHolder.setIconDrawable(this@ItemInfo.icon)
            }
        }

        // The holder receives the job so the load stays tied to the view that requested it.
        asyncImageViewHolder.replaceJob(job)
    }

    protected fun open(mainViewModel: LauncherComponent, location: BaseHSI?) {
        // Subclasses call this from openView to record a launch of this item with its location.
        level0.eventLogger.logLaunch(mainViewModel, this, location)
    }

    open fun onAttach(mainViewModel: LauncherComponent, rect: Rect?, options: Bundle?) {}

    /**
     * When options are omitted, they are built from itemView when the call is made, so passing a
     * null view still goes through makeLaunchOptions.
     */
    abstract fun openView(
        mainViewModel: LauncherComponent,
        itemView: View? = null,
        location: BaseHSI? = null,
        options: Bundle? = FeatureFlags.makeLaunchOptions(itemView)
    )
}
