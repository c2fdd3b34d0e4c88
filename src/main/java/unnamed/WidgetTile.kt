/*
 * Models one hosted app widget on the home screen as an ItemInfo, holding the width percentage,
 * height, alignment mode and flag bits loaded from a WidgetEntity. Heights are kept in pixels here
 * and stored in dp in the entity and the database. applyProviderInfo must run before
 * updateWidgetSize or clampHeight give meaningful bounds, because the minimum resize sizes start
 * at zero and updateWidgetSize throws while they are not positive. updateWidgetSize sizes the host
 * view once and then skips further calls until updateHeight clears needsResize or the caller
 * forces it.
 */
package unnamed

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.savesystem.sql.PackedCoordinate
import dralalio.launcher.scrollbar.HomeScrollbarController
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.PackageUser
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.showAndLogError
import kotlin.math.max
import kotlin.math.min

/**
 * Home-screen tile for one hosted app widget. The packed coordinate comes from the entity's
 * id with a second argument of 1.
 */
class WidgetTile(level: LauncherModel, widgetEntity: WidgetEntity) :
    ItemInfo(
        level,
        PackageUser(level, widgetEntity.packageName, widgetEntity.userId),
        PackedCoordinate(widgetEntity.id, 1)
    ) {
    /**
     * SDK minimum height.
     */
    var minHeight: Int = 0
        private set
    var intent: Intent? = null
    /**
     * Bit set read and written through setFlag, hasFlag, hasNoFlags and clearFlags.
     */
    private var flags: Int = 0
    var row: Int = 0
    val widgetInfo: ComponentKey = ComponentKey(packageUser, widgetEntity.className)
    var widgetId: Int = widgetEntity.widgetId
    var sizeMode: Int = 0
    private var widthPercent: Int = 0
    /**
     * Set after a successful sizing pass; while it is true, unforced updateWidgetSize calls return
     * early.
     */
    private var needsResize: Boolean = false
    private var width: Int = 0
    var height: Int = 0
        private set
    private var minResizeWidth: Int = 0
    private var minResizeHeight: Int = 0
    /**
     * Height in pixels taken from the entity or from updateHeight, before the minimum resize
     * height is applied.
     */
    private var baseHeight: Int = 0

    init {
        bindWidgetEntity(widgetEntity)
    }

    private val density: Float
        get() = context.resources.displayMetrics.density

    // The height never drops below the minimum resize height.
    private fun applyMinResizeHeight(minResizeHeight: Int) {
        this.minResizeHeight = minResizeHeight
        this.height = max(minResizeHeight, baseHeight)
    }

    fun saveHeight() {
        // Stored in dp, truncated: for example, 301 px at density 2.0 stores 150, which
        // bindWidgetEntity later reads back as 300 px.
        level0.database.widgetDao().updateHeight(infoID.column, (height / density).toInt())
    }

    /**
     * Example: with minResizeHeight 200 and widget_max_resize_height 800, a request of 1000 gives
     * 800 and a request of 100 gives 200.
     */
    fun clampHeight(height: Int): Int {
        val lower = this.minResizeHeight
        val upper = context.resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        if (upper < lower) {
            throw ArithmeticException("max ($upper) < min ($lower)")
        }
        return max(lower, min(height, upper))
    }

    fun updateHeight(newHeight: Int) {
        this.baseHeight = newHeight
        this.height = newHeight
        // A new height invalidates the last sizing pass, so the next updateWidgetSize call runs
        // again.
        this.needsResize = false
    }

    fun bindWidgetEntity(widgetEntity: WidgetEntity) {
        // widgetId is initialised from the same entity before init runs, so the first bind always
        // passes; any later rebind must carry the same id.
        if (widgetEntity.widgetId != this.widgetId) {
            throw IllegalArgumentException("Widget id doesn't match")
        }
        this.widthPercent = widgetEntity.width
        // The stored value is in dp and is scaled into pixels here, the inverse of saveHeight.
        this.baseHeight = (widgetEntity.height * density).toInt()
        this.flags = widgetEntity.flags
        this.sizeMode = widgetEntity.alignment
        this.bind(
            widgetEntity.id,
            widgetEntity.label,
            widgetEntity.normalizedLabel,
            null, 0, HomeScrollbarController.defaultSection, 0, 0
        )
    }

    // The provider's icon, or the platform's default icon when the provider is gone.
    override val previewIcon: Drawable
        get() = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)?.loadIcon(context, 0)
            ?: context.packageManager.defaultActivityIcon

    override val isSelectable: Boolean
        get() = false

    override fun openView(mainViewModel: LauncherComponent, view: View?, location: BaseHSI?, bundle: Bundle?) {
        throw UnsupportedOperationException()
    }

    fun applyProviderInfo(providerInfo: AppWidgetProviderInfo) {
        val res: Resources = context.resources
        // The provider's minimum width is raised to at least the widget_min_resize_width
        // dimension.
        this.minResizeWidth = max(providerInfo.minResizeWidth, res.getDimensionPixelSize(R.dimen.widget_min_resize_width))
        val lower = res.getDimensionPixelSize(R.dimen.widget_min_resize_height)
        val providerMinResizeHeight = providerInfo.minResizeHeight
        val upper = res.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        if (upper < lower) {
            throw ArithmeticException("max ($upper) < min ($lower)")
        }
        // The provider's minimum is clamped into the resource range: for example, a provider value
        // of 50 with a lower bound of 100 becomes 100.
        applyMinResizeHeight(max(lower, min(providerMinResizeHeight, upper)))

        this.minHeight = providerInfo.minHeight
    }

    fun clearFlags() {
        this.flags = 0
    }

    fun hasFlag(flag: Int): Boolean {
        // True only when every bit of flag is set, so hasFlag(0) is always true.
        return (this.flags and flag) == flag
    }

    fun hasNoFlags(): Boolean {
        return this.flags == 0
    }

    fun setFlag(flag: Int, state: Boolean) {
        val f = this.flags
        this.flags = if (state) {
            f or flag
        } else {
            f and flag.inv()
        }
    }

    fun updateWidgetSize(rootView: View, hostView: AppWidgetHostView, force: Boolean) {
        // Skipping here avoids re-posting the same size on every layout until something changes.
        if (needsResize && !force) {
            return
        }

        if (rootView.width <= 0) {
            showAndLogError(RuntimeException("Root view width is zero. Aborting updating widget size"), context)
            return
        }

        if (!(minResizeWidth > 0 && minResizeHeight > 0 && rootView.width > 0 && height > 0)) {
            throw IllegalStateException(
                "At least one widget dimension is invalid (<= 0): containerWidth=${rootView.width}, minResizeWidth=$minResizeWidth, minResizeHeight=$minResizeHeight, height=$height"
            )
        }

        val params = rootView.layoutParams as ViewGroup.MarginLayoutParams
        // The current margins are added back, so the width is measured from the same base whatever
        // margins an earlier call set.
        val baseRootViewWidth = rootView.width + params.marginStart + params.marginEnd

        val resources = context.resources
        // Modes 0 and 1 use tile_horizontalMargin on both sides, mode 2 uses no margins, and any
        // other value throws.
        val (leftMargin, rightMargin) = when (sizeMode) {
            0, 1 -> {
                resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin) to
                        resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin)
            }
            2 -> {
                0 to 0
            }
            else -> throw SwitchCaseException(sizeMode)
        }
        params.marginStart = leftMargin
        params.marginEnd = rightMargin
        rootView.layoutParams = params

        val rootViewWidth = baseRootViewWidth - leftMargin - rightMargin - level0.dimensionUnits.horizontalPadding

        // Example: rootViewWidth 1000 and widthPercent 50 give 500; with minResizeWidth 600 the
        // floor is min(1000, 600) = 600, so the width becomes 600.
        width = (rootViewWidth * (widthPercent / 100f)).toInt().coerceAtLeast(minOf(rootViewWidth, minResizeWidth))

        // These locals convert to dp for updateAppWidgetSize, while the fields stay in pixels for
        // the layout params below.
        val width = (this.width / density).toInt()
        val height = (this.height / density).toInt()

        // The posted runnable runs on this thread's looper after the current message finishes, so
        // it comes after the layout params are set.
        Handler().post(WidgetSizeUpdater(hostView, width, height))

        needsResize = true
        hostView.layoutParams = FrameLayout.LayoutParams(
            this.width,
            this.height
        )
    }

    private class WidgetSizeUpdater(private val view: AppWidgetHostView,
                                    private val width: Int,
                                    private val height: Int) : Runnable {
        override fun run() {
            // The same size is passed as both minimum and maximum, so the widget is told an exact
            // size.
            view.updateAppWidgetSize(null, width, height, width, height)
        }
    }
}

/** The favourites widget's item is the tile that hosts it. */
typealias WidgetItem = WidgetTile
