/*
 * Holds one shared decelerating interpolator, exposed as a static field for Java callers.
 */
package dralalio.launcher.util

import android.animation.TimeInterpolator
import android.view.animation.DecelerateInterpolator

object AnimationUtil {
    /** For views that come in: fast start, slow end. */
    @JvmField val INTERPOLATOR_IN: TimeInterpolator = DecelerateInterpolator()
}
