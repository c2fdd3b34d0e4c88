/*
 * Draws one character centred over a CircleDrawable circle. Text size and position are worked out
 * in layoutCircle on each bounds change, after the superclass has set the centre, and draw reuses
 * them.
 */
package dralalio.launcher.sesame

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import dralalio.launcher.R
import androidx.core.content.ContextCompat

class LetterCircleDrawable(
        context: Context,
        character: Char,
        textColor: Int = ContextCompat.getColor(context, R.color.on_background_light),
        circleColor: Int = ContextCompat.getColor(context, R.color.grey_100)
) : CircleDrawable(context, circleColor) {

    private val textPaint: Paint = Paint()
    private val letter: String = character.toString()
    private var textX: Float = 0f
    private var textY: Float = 0f

    init {
        textPaint.color = textColor
        textPaint.isAntiAlias = true
    }

    override fun layoutCircle(bounds: Rect) {
        super.layoutCircle(bounds)
        // The text size is two thirds of the width, so bounds 48 wide give 32 px text.
        val size = bounds.width() * (32f / 48f)
        textPaint.textSize = size
        // The text starts half its measured width left of the centre, which centres it
        // horizontally.
        textX = centerX - textPaint.measureText(letter) / 2
        // Ascent is negative and descent positive. With ascent -30 and descent 8, their half-sum
        // is -11, so the baseline sits 11 px below centre and the glyph box is vertically centred.
        textY = centerY - (textPaint.descent() + textPaint.ascent()) / 2
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        canvas.drawText(letter, textX, textY, textPaint)
    }
}
