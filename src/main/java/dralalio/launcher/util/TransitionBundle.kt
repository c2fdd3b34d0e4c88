package dralalio.launcher.util

import android.app.ActivityOptions
import android.os.Bundle
import android.view.View

/**
 * Start options for an activity opened from this view: it grows out of the view's bounds.
 */
fun View.getTransitionBundle(): Bundle? =
    ActivityOptions.makeScaleUpAnimation(this, 0, 0, width, height).toBundle()
