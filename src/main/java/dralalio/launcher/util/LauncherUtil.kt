/*
 * Holds version checks, a process-wide Resources reference, and small helpers for drawables and
 * nullable booleans.
 */
package dralalio.launcher.util

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.graphics.drawable.DrawableCompat

object LauncherUtil {
    /**
     * Same expression as FeatureFlags.ATLEAST_NOUGAT.
     */
    @JvmField val ATLEAST_NOUGAT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    /** The system's notification-dot setting and per-channel badges exist from API 26. */
    @JvmField val hasBadgingSetting = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    /**
     * Same level as hasBadgingSetting.
     */
    @JvmField val supportsRankingUpdates = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /** Resources of the home activity, for code that has no context at hand. */
    var resources: Resources? = null
        private set

    /**
     * resources stays null until this runs, so readers must handle null before then.
     */
    fun initResources(res: Resources) {
        resources = res
    }

    /** A private copy that can be tinted without tinting the shared drawable. */
    fun mutateAndWrapDrawable(drawable: Drawable): Drawable = DrawableCompat.wrap(drawable.mutate())

    /**
     * Null counts as false.
     */
    fun isTrue(value: Boolean?): Boolean = value == true
}
