package unnamed

import android.view.animation.AccelerateInterpolator

/**
 * Interpolator for views that move out: slow start, fast end.
 */
class RotationProperty : AccelerateInterpolator(1.5f)
