package dralalio.launcher.imported

import android.animation.Animator
import android.view.View
import android.view.ViewPropertyAnimator

/**
 * Builds a fade of one view: set the timing and listener, then [fadeIn] fades the view in and
 * [fadeOut] fades it out.
 */
class ViewAnimatorBuilder private constructor(private val view: View) {
    private val animator: ViewPropertyAnimator = view.animate()

    fun duration(ms: Long) {
        animator.duration = ms
    }

    fun startDelay(ms: Long) {
        animator.startDelay = ms
    }

    fun listener(listener: Animator.AnimatorListener) {
        animator.setListener(listener)
    }

    /** Runs the fade on a hardware layer. */
    fun withLayer() {
        animator.withLayer()
    }

    /** Fades the view in from transparent. */
    fun fadeIn() {
        view.alpha = 0f
        animator.alpha(1f).start()
    }

    /** Fades the view out. */
    fun fadeOut() {
        animator.alpha(0f).start()
    }

    companion object {
        fun animate(view: View) = ViewAnimatorBuilder(view)
    }
}
