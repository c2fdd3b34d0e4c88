/*
 * Wraps the home list so that it can draw the ScrollbarController over the list and show
 * overscroll by shifting its children. Touch, size changes and drawing are forwarded to scrollbar
 * when one is set. HomeScreenLayoutManager pushes unused scroll into overscroll through
 * setOverscroll. The edge effects made by createEdgeFactory start a spring that pulls overscroll
 * back to zero.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EdgeEffect
import android.widget.FrameLayout
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.util.ThemeUtil
import dralalio.launcher.util.getDimension
import kotlin.math.pow
import kotlin.math.sign

class ScrollbarView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Lets SpringAnimation read and write overscroll, redrawing on each frame.
         */
        private val overscrollProperty = object : FloatPropertyCompat<ScrollbarView>("value") {

            override fun getValue(obj: ScrollbarView): Float {
                return obj.overscroll
            }

            override fun setValue(obj: ScrollbarView, f: Float) {
                obj.overscroll = f
                obj.invalidate()
            }
        }
    }

    var scrollbar: ScrollbarController? = null
    private var onWallpaperDark = false

    var textColorOnWallpaper: Int = 0
        private set
    var textShadowColorOnWallpaper: Int = 0
        private set

    var scrollbarEnabled: Boolean = true
    var overscroll: Float = 0f

    private val overscrollAnimation: SpringAnimation
    private val maxOverscroll: Float

    init {
        maxOverscroll = context.getDimension(
            R.dimen.scrollbar_max_overscroll
        )

        // Springs toward 0 with stiffness 525 and a damping ratio of 0.75, below 1, so it may pass
        // zero slightly before settling.
        overscrollAnimation = SpringAnimation(this, overscrollProperty, 0F)
        overscrollAnimation.setSpring(
                SpringForce(0.0f).also {
                    it.setStiffness(525f)
                    it.setDampingRatio(0.75f)
                })

        applyThemeColors(context)
    }

    private fun applyThemeColors(context: Context) {
        // FrameLayout skips its own drawing by default; without this, the draw override below,
        // which paints the scrollbar, would not run.
        setWillNotDraw(false)

        textColorOnWallpaper = ThemeUtil.getColor(
                context,
                R.attr.onWallpaperColor
        )

        textShadowColorOnWallpaper = ThemeUtil.getColor(
                context,
                R.attr.shadowColorOnWallpaper
        )

        onWallpaperDark = ThemeUtil.getBoolean(
                context,
                R.attr.isOnWallpaperDark
        )
    }

    override fun drawChild(canvas: Canvas?, child: View?, drawingTime: Long): Boolean {
        return if (overscroll != 0f && canvas != null) {
            // Translate the child by a fraction of the overscroll
            val restoreCount = canvas.save()
            val progress = Math.abs(overscroll / maxOverscroll)
            val progressThreshold = 1f

            // The shift fraction is 0.8(1.25p - p^1.25) for p = |overscroll| / maxOverscroll. It
            // starts as fast as the overscroll, gives about 0.164 at p 0.5 and reaches 0.2 at p 1,
            // the same value used above 1, so the shift never exceeds a fifth of maxOverscroll.
            val translateYProgress =
                if (progress > progressThreshold) 0.19999999f else 0.8f * ((1.25f * progress) - progress.pow(
                        1.25f
                ))
            canvas.translate(0f, maxOverscroll * translateYProgress * overscroll.sign)

            val draw = super.drawChild(canvas, child, drawingTime)

            // Restore the canvas for future draw calls
            canvas.restoreToCount(restoreCount)
            draw
        } else {
            super.drawChild(canvas, child, drawingTime)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (scrollbarEnabled) {
            // Touches on the handle or track are taken from the children; other events fall back
            // to the default interception, and nothing is taken when disabled or without a
            // scrollbar.
            if (scrollbar?.let {
                    val x = ev.x
                    (it.isTouchOnHandle(x) || (it.isTouchOnTrack(x)) ||
                            super.onInterceptTouchEvent(ev))
                } == true) {
                return true
            }
        }

        return false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        scrollbar?.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (scrollbarEnabled && scrollbar?.onTouchEvent(ev) == true) {
            // Redraws so that scrollbar.draw reflects the handled touch.
            invalidate()
            true
        } else {
            super.onTouchEvent(ev)
        }
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        scrollbar?.draw(canvas)
    }

    fun setOverscroll(dy: Int) {
        // Subtracts dy, then clamps: with a max of 100, dy -30 from 0 gives 30, and a further dy
        // -90 gives 100.
        overscroll -= dy
        overscroll =
            overscroll.coerceAtLeast(-maxOverscroll).coerceAtMost(maxOverscroll)
        invalidate()
    }

    fun createEdgeFactory(): RecyclerView.EdgeEffectFactory = EdgeFactory()

    fun animateOverscroll(pendingOverscroll: Float) {
        // Skips when there is neither velocity nor offset; otherwise springs from the current
        // overscroll with the given start velocity.
        if (pendingOverscroll != 0F || overscroll != 0F) {
            overscrollAnimation.setStartVelocity(pendingOverscroll)
            overscrollAnimation.setStartValue(overscroll)
            overscrollAnimation.start()
        }
    }

    private inner class EdgeFactory : RecyclerView.EdgeEffectFactory() {

        override fun createEdgeEffect(view: RecyclerView, i: Int): EdgeEffect {
            // RecyclerView's directions 1 and 3 are top and bottom, and they get signs +1 and -1;
            // other edges keep the default effect.
            return when {
                i == 1 -> OverscrollEdgeEffect(context, 1F)
                i == 3 -> OverscrollEdgeEffect(context, -1f)
                else -> super.createEdgeEffect(view, i)
            }
        }

        private inner class OverscrollEdgeEffect(context: Context, private val direction: Float) : EdgeEffect(context) {

            override fun onAbsorb(velocity: Int) {
                // A fling that hits the edge becomes the spring's start velocity, signed by the
                // edge.
                animateOverscroll(direction * velocity)
            }

            /**
             * Pulls reach overscroll through HomeScreenLayoutManager, so this effect records
             * nothing.
             */
            override fun onPull(deltaDistance: Float, displacement: Float) {
                // no-op
            }

            /** A pull let go without a fling springs back from where it stands. */
            override fun onRelease() {
                animateOverscroll(0f)
            }

            /**
             * Returning false draws nothing and asks for no further frames.
             */
            override fun draw(canvas: Canvas): Boolean {
                return false
            }
        }
    }

    fun isOnWallpaperDark(): Boolean {
        return onWallpaperDark
    }
}
