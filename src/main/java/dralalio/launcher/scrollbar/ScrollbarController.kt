package dralalio.launcher.scrollbar

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.DimensionUnits

/**
 * The fast scroller at the right edge of the home list: the sections' letters (the settings
 * section as its gear) are drawn along a track, and dragging on the track jumps the list to the
 * section under the finger, shown in the handle. Letting go on the settings section opens settings.
 */
class ScrollbarController(
        private val mainViewModel: LauncherComponent,
        private val recyclerView: RecyclerView,
        private val scrollbarView: ScrollbarView,
        private val handle: ScrollbarHandle
) : DimensionUnits.HeightListener {

    private val density = scrollbarView.resources.displayMetrics.density
    private val trackWidth = 32 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 12 * density
        color = Color.WHITE
    }
    private val settingsIcon = AppCompatResources.getDrawable(scrollbarView.context, R.drawable.ic_outline_settings_24dp)!!.mutate()

    private var sections: List<SectionIndexer.IndexSection> = emptyList()
    private var visibleState = true
    private var settingsHint = false
    private var shown = true
    private var dragging = false
    private var width = 0
    private var height = 0
    private var textColor = Color.WHITE

    init {
        scrollbarView.scrollbar = this
        handle.scrollManager = mainViewModel.scrollbar
    }

    private val isActive: Boolean
        get() = visibleState && shown && sections.isNotEmpty()

    private val trackTop: Float get() = mainViewModel.dimensionUnits.headerHeight.toFloat()
    private val trackBottom: Float get() = height.toFloat()

    fun setSections(sections: List<SectionIndexer.IndexSection>) {
        this.sections = sections
        update()
    }

    fun setVisibleState(visible: Boolean) {
        visibleState = visible
        update()
    }

    /** A dot under the letters hints that settings have not been opened yet. */
    fun setSettingsHintVisible(settingsHintVisible: Boolean) {
        settingsHint = settingsHintVisible
        update()
    }

    fun setColors(isLightBackground: Boolean, textColor: Int) {
        this.textColor = textColor
        paint.color = textColor
        DrawableCompat.setTint(settingsIcon, textColor)
        handle.setPaintColor(textColor, if (isLightBackground) Color.WHITE else Color.BLACK)
        scrollbarView.invalidate()
    }

    fun show() {
        shown = true
        update()
    }

    fun hide(animate: Boolean) {
        shown = false
        if (animate) {
            scrollbarView.animate().alpha(1f).start()
        }
        update()
    }

    /** Ends a drag and hides the handle. */
    fun reset() {
        if (dragging) endDrag()
        handle.currentSection = null
        scrollbarView.invalidate()
    }

    fun scrollToPosition(position: Int) {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            layoutManager.scrollToPositionWithOffset(position, 0)
        } else {
            recyclerView.scrollToPosition(position)
        }
    }

    private fun update() {
        scrollbarView.scrollbarEnabled = isActive
        scrollbarView.invalidate()
    }

    fun onDragStarted() {
        scrollbarView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    fun isTouchOnHandle(x: Float): Boolean = dragging

    fun isTouchOnTrack(x: Float): Boolean = isActive && x >= width - trackWidth

    fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        width = w
        height = h
    }

    fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!isTouchOnTrack(ev.x)) return false
                dragging = true
                mainViewModel.scrollbar.updateDragState(this, true, 0)
                selectSectionAt(ev.y)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                selectSectionAt(ev.y)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                val openSettings = ev.actionMasked == MotionEvent.ACTION_UP &&
                        handle.currentSection == mainViewModel.scrollbar.getSettingsSection()
                endDrag()
                if (openSettings) mainViewModel.scrollbar.openSettings()
                return true
            }
        }
        return dragging
    }

    fun draw(canvas: Canvas) {
        if (!isActive) return
        val step = (trackBottom - trackTop) / sections.size
        val x = width - trackWidth / 2
        val r = paint.textSize / 2
        sections.forEachIndexed { i, s ->
            val y = trackTop + step * (i + 0.5f)
            if (s.section == mainViewModel.scrollbar.getSettingsSection()) {
                settingsIcon.setBounds((x - r).toInt(), (y - r).toInt(), (x + r).toInt(), (y + r).toInt())
                settingsIcon.draw(canvas)
            } else {
                canvas.drawText(s.section.name.toString(), x, y - (paint.ascent() + paint.descent()) / 2, paint)
            }
        }
        if (settingsHint) {
            canvas.drawCircle(x, trackBottom - 4 * density, 3 * density, paint)
        }
    }

    override fun onHeightChanged(heightUtil: DimensionUnits) {
        scrollbarView.invalidate()
    }

    private fun selectSectionAt(y: Float) {
        if (sections.isEmpty()) return
        val fraction = ((y - trackTop) / (trackBottom - trackTop)).coerceIn(0f, 0.9999f)
        val section = sections[(fraction * sections.size).toInt()]
        if (handle.currentSection != section.section) {
            handle.currentSection = section.section
            mainViewModel.scrollbar.applySectionToItems(section.section)
            scrollToPosition(if (section.isHeader) 0 else section.index)
        }
        handle.translationY = y - handle.height / 2f
    }

    private fun endDrag() {
        dragging = false
        handle.currentSection = null
        mainViewModel.scrollbar.updateDragState(this, false, 0)
        scrollbarView.invalidate()
    }
}
