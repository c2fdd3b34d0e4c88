/*
 * Base for the home screen modes. Each subclass supplies its rows (BaseHSI items) and an optional
 * section index, and pushes them into the shared home adapter and scrollbar; setItems and
 * setSections do this only while the screen is the adapter's current one, and refresh does it
 * unconditionally. Construction may register the screen as a feed observer, and unregister removes
 * it and calls onDetach. Screens are equal when their type numbers match, and create picks the
 * subclass for a show mode.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.SectionIndexer
import dralalio.launcher.util.PackageUser
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.TintedDrawable
import java.util.Objects

abstract class HomeScreenType protected constructor(
    protected val viewModel: LauncherComponent,
    val type: Int,
    feedIds: Array<Int>?
) : ScreenBase(feedIds) {

    protected val context: Context get() = viewModel.context
    /**
     * Shared by every screen from the component; isInAdapter asks it whether this screen is the
     * one shown.
     */
    protected val adapter = viewModel.homeScreen
    protected var items: MutableList<BaseHSI> = ArrayList(0)
    var sections: List<SectionIndexer.IndexSection> = emptyList()
        protected set
    open val visible = true
    open val footerEnabled = false
    /**
     * Set only by markDirty and reset only by clearDirty; subclasses can read it.
     */
    protected var dirty = false
        private set

    /**
     * With no ids it passes an empty array, so init skips observer registration for that screen.
     */
    protected constructor(viewModel: LauncherComponent, type: Int, vararg feedIds: Int) : this(viewModel, type, feedIds.toTypedArray())

    protected val mainViewModel: LauncherComponent get() = viewModel
    var hsiList: MutableList<BaseHSI>
        get() = items
        set(value) { items = value }
    open val title: CharSequence? get() = null
    open val doneIcon: TintedDrawable? get() = null

    /** Replaces the rows; the adapter gets them at once while this screen is shown. */
    @JvmName("replaceItems")
    fun setItems(list: List<BaseHSI>) {
        // A list that passes the MutableList cast is kept, not copied, so the caller's later edits
        // change these rows. Any other list is copied into an ArrayList.
        items = list as? MutableList<BaseHSI> ?: ArrayList(list)
        if (isInAdapter) adapter.setHomeItems(items)
    }

    @JvmName("replaceSections")
    fun setSections(list: List<SectionIndexer.IndexSection>) {
        sections = list
        // The scrollbar is updated only while shown; an off-screen screen just keeps the sections
        // until refresh.
        if (isInAdapter) viewModel.scrollbar.setCurrentScreen(this, true)
    }

    init {
        // Registers with the screens registry unless feedIds is non-null and empty. Screens built
        // with an empty array stay out of the registry.
        if (feedIds == null || feedIds.isNotEmpty()) {
            viewModel.feedManager.addObserver(this)
        }
    }

    protected open val isReorderable get() = false
    open val subtitle: CharSequence? get() = null
    open val fabIcon: TintedDrawable? get() = null
    open val header: ColorAndWallpaperInfo? get() = null

    /**
     * refresh hands this result to the scrollbar, so a subclass can override it to report another
     * screen there.
     */
    protected open fun self(): HomeScreenType {
        return this
    }

    /**
     * Unlike setItems, this pushes the rows whether or not this screen is current.
     */
    open fun refresh() {
        viewModel.scrollbar.setCurrentScreen(self(), false)
        viewModel.iconGrid.setScreen(this)
        adapter.setHomeItems(items)
    }

    fun markDirty() {
        dirty = true
    }

    open fun clearDirty() {
        dirty = false
    }

    open fun onShow() {
        // no-op by default
    }

    open fun onHide() {
        // no-op by default
    }

    open fun consumesBack(): Boolean {
        return false
    }

    abstract fun bind()

    open fun unregister() {
        viewModel.feedManager.removeObserver(this)
        onDetach()
    }

    fun refreshForPackages(packageUsers: List<PackageUser>) {
        // Cached so the adapter is asked once per call rather than once per row.
        val isInAdapter = isInAdapter
        for (i in items.indices) {
            val hsi = items[i]
            // A matching row is replaced at the same index with a notification-wrapped row, and
            // only that index is redrawn, only while shown.
            if (hsi is GroupCallHsi && packageUsers.contains(hsi.notificationGroup().`package`)) {
                items[i] = viewModel.notificationHandler.wrapWithNotification(hsi)
                if (isInAdapter) {
                    adapter.notifyItemChanged(i)
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HomeScreenType) return false
        // Two instances with the same type count as one screen in sets and lookups.
        return type == other.type
    }

    override fun hashCode(): Int {
        return Objects.hash(type)
    }

    fun getVisibleItems(): List<BaseHSI> {
        return items
    }

    fun isMainScreen(): Boolean {
        // Types 0 and 1 are the ones create maps to HomeSection and AllAppsScreen.
        return (type == 0) || (type == 1)
    }

    val isInAdapter: Boolean
        get() = adapter.isCurrentScreen(this)

    override fun toString(): String {
        return "ScreenType: $type"
    }

    companion object {
        @SuppressLint("SwitchIntDef")
        fun create(
            mainViewModel: LauncherComponent,
            showMode: Int
        ): HomeScreenType {
            // A showMode of -1 maps to ItemsObserver. Any value without a branch throws
            // SwitchCaseException.
            return when(showMode) {
                0 -> HomeSection(mainViewModel)
                1 -> AllAppsScreen(mainViewModel)
                2 -> HsiSelectScreen(mainViewModel)
                5 -> SearchScreen(mainViewModel)
                6 -> EditHomeScreen(mainViewModel)
                10 -> AddToBlacklistScreen(mainViewModel)
                13 -> UsageHistoryScreen(mainViewModel)
                -1 -> ItemsObserver(mainViewModel)
                else -> throw SwitchCaseException(showMode)
            }
        }
    }
}
