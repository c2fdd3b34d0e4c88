/*
 * Shows a weather popup over the home screen, filled from a WeatherDialogModel snapshot of hourly
 * and daily forecast points. The constructor inflates the layout, attaches it to the activity's
 * parent view, binds the title, button and both tile lists, and keeps the dialog invisible. The
 * first global layout pass then positions the dialog and starts a circular reveal from the origin
 * view's screen rectangle. dismiss plays the same reveal reversed and detaches the root view when
 * it ends.
 */
package dralalio.launcher.weather

import android.animation.Animator
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.CircularReveal
import dralalio.launcher.util.DimensionUnits
import dralalio.launcher.util.getColorFromAttr

import java.util.Locale

import unnamed.HomeItemView
import unnamed.WallpaperThemeManager

class WeatherDialog(
    private val mainViewModel: LauncherComponent,
    private val homeActivity: HomeActivity,
    private val model: WeatherDialogModel,
) : HomeItemView(mainViewModel, homeActivity, model), ViewTreeObserver.OnGlobalLayoutListener,
    DimensionUnits.HeightListener {
    /**
     * Inflated without attaching so the init block can add it to the same parent itself; dismiss
     * removes it from that parent again.
     */
    private val root = homeActivity.layoutInflater
        .inflate(
            R.layout.dialog_weather, homeActivity.parentView,
            false
        ) as ViewGroup
    private val dialog = root.findViewById<ViewGroup>(R.id.dialog)
    private val hourlyRecyclerView = root.findViewById<RecyclerView>(R.id.recycler_view_hourly)
    private val dailyRecyclerView = dialog.findViewById<RecyclerView>(R.id.recycler_view_daily)
    private val titleTextView = dialog.findViewById<TextView>(R.id.title_text_view)
    private val advancedButton = dialog.findViewById<TextView>(R.id.advanced_button)

    /**
     * The tile theme is picked from the wallpaper's dark mode state, and strings, drawables and
     * the secondary colour below are all resolved through it.
     */
    private val themeContext = ContextThemeWrapper(
        homeActivity, if (WallpaperThemeManager.isDarkMode(homeActivity)) R.style.weatherLight
        else R.style.weatherDark
    )
    private val locale = Locale.getDefault()
    /**
     * Colours the low temperature and the precipitation part of tile labels.
     */
    private val secondaryColor = themeContext.getColorFromAttr(R.attr.onBackgroundSecondaryColor)

    private val hourlyAdapter = TileAdapter(R.layout.weather_tile_hourly)
    private val dailyAdapter = TileAdapter(R.layout.weather_tile_daily)

    init {
        val container = homeActivity.parentView
        container.addView(root)

        dialog.visibility = View.INVISIBLE
        // The reveal needs the dialog's measured height and screen position, which exist only
        // after layout, so opening waits for onGlobalLayout.
        dialog.viewTreeObserver.addOnGlobalLayoutListener(this)
        // Taps on the full-size root outside the dialog close it.
        root.setOnClickListener { close() }

        hourlyRecyclerView.adapter = hourlyAdapter
        dailyRecyclerView.adapter = dailyAdapter


        // When no location name is stored, or it is empty, the title row is removed from the
        // layout rather than left blank.
        val locationName = mainViewModel.sharedPreferences
            .getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null)
        if (!locationName.isNullOrEmpty()) {
            titleTextView.visibility = View.VISIBLE
            titleTextView.text = locationName
        } else {
            titleTextView.visibility = View.GONE
        }
        advancedButton.setOnClickListener {
            model.weatherProvider.openForecastPage(it)
        }

        bindWeather()
    }

    /**
     * The error view is shown only when both lists are empty; an empty hourly list with daily data
     * still leaves the hourly list visible with no tiles.
     */
    private fun bindWeather() {
        val hourlyPoints = model.hourlyPoints
        val dailyPoints = model.dailyPoints

        if (hourlyPoints.isEmpty() && dailyPoints.isEmpty()) {
            showError()
            return
        }

        dailyRecyclerView.visibility = if (dailyPoints.isEmpty()) View.GONE else View.VISIBLE

        hourlyAdapter.setItems(buildHourlyTiles(model.hourlyPoints))
        dailyAdapter.setItems(buildDailyTiles(model.dailyPoints))
    }

    private fun showError() {
        val errorView = root.findViewById<View>(R.id.error_view)
        errorView.visibility = View.VISIBLE
        advancedButton.visibility = View.GONE
        hourlyRecyclerView.visibility = View.GONE
    }

    /**
     * Runs the reveal backwards over 250 ms and detaches the root only once the animation ends, so
     * the dialog stays visible while it shrinks.
     */
    override fun dismiss() {
        val animator = createAnimator(true)
        animator.duration = 250

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                val container = homeActivity.parentView
                container.removeView(root)
            }

            override fun onAnimationStart(p0: Animator) {
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationRepeat(p0: Animator) {
            }
        })

        animator.start()
    }

    override fun onHidden() {
    }


    override fun onGlobalLayout() {
        // Removed first so the open animation runs only on the first layout pass, not on every
        // later one.
        dialog.viewTreeObserver.removeOnGlobalLayoutListener(this)

        val scrollbar = homeActivity.parentView.findViewById<View>(R.id.scroll_view)
        // When the scroll view is showing, the dialog gets an end margin of the tile margin
        // dimension.
        if (scrollbar != null && scrollbar.isShown) {
            val marginEnd = dialog.resources
                .getDimensionPixelSize(R.dimen.tile_horizontalMargin)
            val layoutParams = dialog.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.marginEnd = marginEnd
            dialog.layoutParams = layoutParams
        }

        val animator = createAnimator(false)
        animator.duration = 300
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                // The dialog turns visible only as the reveal starts, so it is never seen fully
                // drawn before the animation.
                dialog.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(p0: Animator) {
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationRepeat(p0: Animator) {
            }
        })

        // A Handler without arguments uses the current thread's looper, so the start is deferred
        // to a later message instead of running inside this layout callback.
        Handler().post(object : Runnable {
            override fun run() {
                animator.start()
            }
        })
    }

    /**
     * Builds one tile per point in list order; the first tile is titled with the "today" string
     * and later ones with the locale's full weekday name, e.g. a label of high then " / " then
     * low, where only the low part is coloured.
     */
    private fun buildDailyTiles(points: List<DailyWeatherDataPoint>): Array<TileAdapter.TileItem> {
        val timePattern = DateFormat.getBestDateTimePattern(locale, "EEEE")
        return Array(points.size) { i ->
            val point = points[i]
            val label = SpannableStringBuilder()
            label.append(WeatherProvider.formatTemperature(point.high))
            label.append(" / ")
            label.append(
                WeatherProvider.formatTemperature(point.low),
                ForegroundColorSpan(secondaryColor), 0
            )

            val time = point.time
            val title = if (i == 0) themeContext.getString(R.string.weather_dialog_today)
            else DateFormat.format(timePattern, time)

            // A missing icon, or an icon the provider maps to resource id 0, gives a tile with no
            // drawable.
            val icon = point.icon?.let { WeatherProvider.dailyDrawableForIcon(it) }?.takeIf { it != 0 }
                ?.let { themeContext.getDrawable(it) }

            TileAdapter.TileItem(time, label, title, icon)
        }
    }

    /**
     * The first tile is titled "now"; later ones use the locale's best hour pattern, built from
     * "H" on 24-hour devices and "hh" otherwise.
     */
    private fun buildHourlyTiles(points: List<HourlyWeatherDataPoint>): Array<TileAdapter.TileItem> {
        val pattern = if (DateFormat.is24HourFormat(themeContext)) "H" else "hh";
        val timePattern = DateFormat.getBestDateTimePattern(locale, pattern)
        return Array(points.size) { i ->
            val point = points[i]

            val label = SpannableStringBuilder()
            label.append(WeatherProvider.formatTemperature(point.temperature))
            val precipitation = WeatherProvider.formatPrecipitation(point.precipitation)
            // The precipitation text, after a space, is added only when the formatter returns a
            // value.
            if (precipitation != null) {
                label.append(' ')
                label.append(precipitation, ForegroundColorSpan(secondaryColor), 0)
            }

            val time = point.time
            val title = if (i == 0) themeContext.getString(R.string.weather_dialog_now)
            else DateFormat.format(timePattern, time)

            val icon = point.icon?.let { WeatherProvider.drawableForIcon(it) }?.takeIf { it != 0 }
                ?.let { themeContext.getDrawable(it) }

            TileAdapter.TileItem(time, label, title, icon)
        }
    }

    /**
     * Both screen positions are turned into offsets: the origin's top becomes relative to the
     * root, is passed to fitOffset with the dialog height and set as the dialog's y, and the
     * dialog's new screen position is then read again. For example, an origin centred at x 540
     * with the dialog at screen x 40 gives a reveal centre x of 500.
     */
    private fun createAnimator(reverse: Boolean): Animator {
        val originRect = model.originRect
        val coordinates = IntArray(2)

        root.getLocationOnScreen(coordinates)

        // fit the box vertically
        var boxTop = originRect.top - coordinates[1]
        boxTop = mainViewModel.dimensionUnits.fitOffset(boxTop, dialog.height)
        dialog.y = boxTop.toFloat()
        dialog.getLocationOnScreen(coordinates)

        val originX = originRect.centerX() - coordinates[0]
        val originY = originRect.centerY() - coordinates[1]

        return CircularReveal.createCircularReveal(
            dialog, originX, originY, reverse
        )
    }

    override fun onHeightChanged(heightUtil: DimensionUnits) {
    }
}
