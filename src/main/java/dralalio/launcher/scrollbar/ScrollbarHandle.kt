/*
 * Draws the scrollbar handle as a circular background. On top it shows the current section's name
 * as text for section type 3, or otherwise the section's icon loaded through scrollManager.
 * Setting currentSection controls visibility and a fade-in, and every set triggers a redraw.
 */
package dralalio.launcher.scrollbar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.BinarySearchUtils
import androidx.core.view.ViewCompat

class ScrollbarHandle @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var scrollManager: HomeScrollbarController? = null

    /**
     * Null hides the handle; going from null to a section shows it and fades it in, while
     * switching between sections keeps the current alpha.
     */
    var currentSection: SectionItem? = null
        set(value) {
            val old = field
            if (old !== value) {
                if (value === null) {
                    visibility = View.INVISIBLE
                } else if (old === null) {
                    visibility = View.VISIBLE
                    fadeInAnimator.start()
                }

                field = value
            }

            invalidate()
        }

    private var handleX: Float = 0F
    private var handleY: Float = 0F
    private var handleSize: Float

    private val paint: Paint = Paint()
    private val textBounds = Rect()
    /**
     * Runs from 0 to 1, and its update listener copies the fraction into the view's alpha.
     */
    private val fadeInAnimator: ValueAnimator = ValueAnimator.ofFloat(0F, 1F)

    init {
        paint.apply {
            isAntiAlias = true
            textSize = resources.getDimensionPixelSize(R.dimen.scrollbar_handle_text_size)
                    .toFloat()
            textAlign = Paint.Align.LEFT

            typeface =
                LauncherApplication.getLauncherComponent(context).fontManager.matchingTypeface
        }

        setBackgroundResource(R.drawable.circle_dark_white)
        visibility = View.INVISIBLE

        val resources = context.resources
        val elevationOffset =
            resources.getDimensionPixelSize(R.dimen.scrollbar_handle_elevation).toFloat()

        val textMetrics = paint.fontMetrics
        // The paint's text size is set above, so the icon side is 0.8 of the text line height:
        // ascent -40 and descent 10 give 40.
        handleSize = (textMetrics.descent - textMetrics.ascent) * 0.8f

        fadeInAnimator.apply {
            duration = resources.getInteger(R.integer.scrollbar_animation_time_press).toLong()
            addUpdateListener {
                alpha = it.animatedFraction
            }
        }

        ViewCompat.setElevation(this, elevationOffset)
    }

    fun setPaintColor(
            textColor: Int,
            iconColor: Int
    ) {
        // textColor tints the background, and iconColor only colors the text drawn for type 3
        // sections.
        BinarySearchUtils.tintBackground(textColor, this)
        paint.color = iconColor
        invalidate()
    }

    override fun hasOverlappingRendering(): Boolean = false

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val section = currentSection
        if (section != null) {
            if (section.type == 3) {
                val text = section.name.toString()
                // textBounds first holds the clip bounds, so their size is read out before
                // getTextBounds overwrites it.
                canvas.getClipBounds(textBounds)
                val cHeight = textBounds.height()
                val cWidth = textBounds.width()
                paint.getTextBounds(text, 0, text.length, textBounds)
                // Centers the glyph box: with a 100 by 100 clip and text bounds left 2, width 40,
                // top -30 and bottom 6, x is 50-20-2 = 28 and the baseline y is 50+18-6 = 62.
                val x = cWidth / 2f - textBounds.width() / 2f - textBounds.left
                val y = cHeight / 2f + textBounds.height() / 2f - textBounds.bottom
                canvas.drawText(text, x, y, paint)
            } else {
                val scrollManager = scrollManager
                if (scrollManager != null) {
                    val drawable = section.loadIcon(scrollManager)
                    // Centers a square icon of side handleSize, shifted one pixel left.
                    handleX = (width - handleSize) / 2 - 1
                    handleY = (height - handleSize) / 2f

                    drawable.setBounds(
                            handleX.toInt(),
                            handleY.toInt(),
                            (handleX + handleSize).toInt(),
                            (handleY + handleSize).toInt()
                    )
                    drawable.draw(canvas)
                }
            }
        }
    }
}
