package unnamed

import android.view.animation.AccelerateDecelerateInterpolator

/**
 * Interpolator for views that change size in place: slow start and end.
 */
class ScaleProperty : AccelerateDecelerateInterpolator()
