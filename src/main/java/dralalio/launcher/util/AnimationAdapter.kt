/*
 * Gives empty repeat and start callbacks, so a subclass only has to implement onAnimationEnd.
 */
package dralalio.launcher.util

import android.view.animation.Animation

abstract class AnimationAdapter : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationStart(animation: Animation) {
    }
}
