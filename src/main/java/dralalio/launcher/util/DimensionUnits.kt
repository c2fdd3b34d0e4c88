/*
 * Tracks the pixel sizes of the home window: the top and bottom insets, the list width and height,
 * a toolbar height derived from a size class, and paddings. setWidth, setHeight, hasInsetsChanged
 * and recalculate call notifyListeners, which passes this object to every registered
 * HeightListener so it can read the new values through the getters. Sizes given in dp are turned
 * into pixels with the display density and rounded. setSize only stores the size class, so
 * recalculate must run afterwards for the toolbar height to follow. setClockTextOffset stores its
 * value without notifying anyone.
 */
package dralalio.launcher.util

import android.content.res.Resources
import android.view.WindowInsets
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Sizes of the home window that the lists and dialogs lay out against: the insets, the toolbar and
 * the measured list size. Listeners hear of every change.
 */
class DimensionUnits(config: LauncherComponent.LaunchConfig) {

    /**
     * Called after every notifying change, with this object passed in so the listener reads the
     * current sizes from it.
     */
    interface HeightListener {
        fun onHeightChanged(heightUtil: DimensionUnits)
    }

    private val resources: Resources = config.context.resources
    /**
     * Pixels per dp, e.g. 2.75 on a 440dpi screen; dp and pxToDp both rely on it.
     */
    private val density = resources.displayMetrics.density
    private val listeners = ArrayList<HeightListener>()

    private var width = 0
    private var height = 0
    private var insetTop = 0
    private var insetBottom = 0
    private var size = 0
    private var toolbarHeight = 0
    private var topOffset = 0
    var clockTextOffset = 0
        private set
    var horizontalPadding = 0
        private set

    /**
     * This runs before any listener can register, so the notify inside recalculate reaches nobody
     * here.
     */
    init {
        recalculate()
    }

    /**
     * Example: 110px at density 2.75 gives 40dp; the result is not rounded.
     */
    fun pxToDp(px: Int): Float = px / density

    /**
     * Rounds to the nearest pixel, e.g. 16dp at density 2.75 becomes 44px.
     */
    private fun dp(value: Int): Int = (value * density).roundToInt()

    /** Size class set by the resize command; each step adds 4dp to the toolbar. */
    fun setSize(size: Int) {
        this.size = size
    }

    /**
     * Example: size 2 at density 2 gives a toolbar of dp(64) = 128px, while topOffset stays 8dp.
     * Listeners are notified even when no value changed.
     */
    fun recalculate() {
        toolbarHeight = dp(56 + 4 * size)
        topOffset = dp(8)
        // The tile margin counts twice, once for each side.
        horizontalPadding = 2 * resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin)
        notifyListeners()
    }

    fun setWidth(width: Int) {
        // An equal value returns early, so listeners hear only real changes.
        if (this.width == width) return
        this.width = width
        notifyListeners()
    }

    fun setHeight(height: Int) {
        // As in setWidth, an unchanged height neither stores nor notifies.
        if (this.height == height) return
        this.height = height
        notifyListeners()
    }

    /** Stores the window insets; true when they differ from the stored ones. */
    fun hasInsetsChanged(insets: WindowInsets): Boolean {
        // Only the top and bottom insets are kept; the side insets are ignored.
        @Suppress("DEPRECATION")
        val top = insets.systemWindowInsetTop
        @Suppress("DEPRECATION")
        val bottom = insets.systemWindowInsetBottom
        if (top == insetTop && bottom == insetBottom) return false
        insetTop = top
        insetBottom = bottom
        notifyListeners()
        return true
    }

    fun getStatusBarHeight(): Int = insetTop
    fun getBottomOffset(): Int = insetBottom
    fun getToolbarHeight(): Int = toolbarHeight
    fun getTopOffset(): Int = topOffset

    /** Height of the spacer row that keeps a list's first row below the toolbar. */
    val headerHeight: Int get() = toolbarHeight + topOffset
    /**
     * Method form of headerHeight; getDefault returns the same value.
     */
    fun headerHeight(): Int = headerHeight
    fun getDefault(): Int = headerHeight

    /**
     * Stored without notifying listeners.
     */
    fun setClockTextOffset(offset: Int) {
        clockTextOffset = offset
    }

    /** A dialog may take the list height less a margin of 16dp above and below. */
    fun maxDialogHeight(): Int = max(0, height - 2 * dp(16))

    /** Moves a box of the given height so that it stays inside the list area. */
    fun fitOffset(top: Int, boxHeight: Int): Int {
        // Example at density 2: the margin is 32, and with height 1000, box 300 and top 800 this
        // gives min(800, 668) = 668, then max(32, 668) = 668. A box taller than the height less
        // both margins drives the inner min below the margin, and the outer max then pins the box
        // at the margin.
        val margin = dp(16)
        return max(margin, min(top, height - boxHeight - margin))
    }

    /** A dialog centred on the launch position, kept inside the list area. */
    fun dialogY(launchY: Int, dialogHeight: Int): Int = fitOffset(launchY - dialogHeight / 2, dialogHeight)

    /**
     * A listener that is already registered is not added twice; notifyNow calls only this listener
     * at once, not the others.
     */
    fun addListener(listener: HeightListener, notifyNow: Boolean) {
        if (!listeners.contains(listener)) listeners.add(listener)
        if (notifyNow) listener.onHeightChanged(this)
    }

    fun removeListener(listener: HeightListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners() {
        // The loop runs over a copy, so a listener may add or remove listeners during its callback
        // without disturbing the iteration.
        for (listener in ArrayList(listeners)) {
            listener.onHeightChanged(this)
        }
    }

    companion object {
        /** Height of one widget grid cell, in dp. */
        const val CELL_SIZE = 70f
    }
}
