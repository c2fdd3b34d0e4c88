package unnamed

import android.view.animation.DecelerateInterpolator

/**
 * Interpolator for views that move in: fast start, slow end.
 */
class AlphaProperty : DecelerateInterpolator(1.5f)
