/*
 * Material button that styles itself when it is created. It gives all four corners the huge corner
 * radius and takes its background and ripple colours from two theme attributes. It also sets a
 * fixed stroke width. Any styling passed in through attrs or the default style is overwritten by
 * these values.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import dralalio.launcher.R
import dralalio.launcher.util.withStyledAttributes
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel

class PurchaseButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : MaterialButton(context, attrs, defStyleAttr) {

    init {
        val cornerRadius = resources.getDimension(R.dimen.corner_radius_huge)

        // The builder is kept unbuilt here and is only turned into a model at the end of init.
        val shapeAppearanceModel = ShapeAppearanceModel.Builder().apply {
            setAllCorners(CornerFamily.ROUNDED, cornerRadius)
        }

        // Indices 0 and 1 follow the order of this array. An attribute the theme does not define
        // gives colour 0.
        context.withStyledAttributes(intArrayOf(R.attr.backgroundColor, R.attr.onBackgroundRippleColor)) {
            setBackgroundColor(getColor(0, 0))

            // The ripple uses the same single colour in every state.
            rippleColor = ColorStateList.valueOf(getColor(1, 0))
        }

        strokeWidth = context.resources.getDimensionPixelSize(R.dimen.stroke_width_button)

        this.shapeAppearanceModel = shapeAppearanceModel.build()
    }
}
