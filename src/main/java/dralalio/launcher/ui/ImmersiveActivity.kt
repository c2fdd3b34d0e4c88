/*
 * Hides the status bar with immersive system UI flags, lets it reappear when the user reveals it,
 * and hides it again 2 s later through a coroutine job on the activity's scope.
 * onSystemUiVisibilityChange keeps systemUiVisible in step with the FULLSCREEN bit and schedules
 * or cancels that hide. Focus changes, setImmersiveEnabled and updateSystemUi all go through
 * applySystemUiFlags. An optional scrim view slides with the bar unless the wallpaper is dark.
 */
package dralalio.launcher.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.imported.ScrimUtil
import dralalio.launcher.util.CircularReveal
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.ThemeUtil
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.core.content.ContextCompat

abstract class ImmersiveActivity : ScopedActivity(), View.OnSystemUiVisibilityChangeListener {

    /**
     * Only one hide is pending at a time; scheduleHideSystemUi cancels the old job before
     * launching a new one.
     */
    private var systemUiJob: Job? = null
    private var scrimView: View? = null

    private var wallpaperDark: Boolean = false
    private var extraUiFlags = 0

    /**
     * Written only by onSystemUiVisibilityChange, so it follows the flags the system reports
     * rather than the flags last requested.
     */
    private var systemUiVisible = false
    private var immersiveEnabled = true

    private fun applySystemUiFlags(immersive: Boolean, force: Boolean) {
        // systemUiVisible is true while FULLSCREEN is clear, so this returns when the bar is
        // already in the requested state, unless forced.
        if (systemUiVisible != immersive && !force) return

        val decor = window.decorView
        // Starts from the current decor flags so unrelated bits are kept; the immersive and layout
        // bits plus the extra flags are set every time, and only FULLSCREEN toggles.
        var flags = decor.systemUiVisibility

        flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        flags = flags or getExtraUiFlags()

        flags = if (immersive) {
            flags or View.SYSTEM_UI_FLAG_FULLSCREEN
        } else {
            flags and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
        }

        decor.systemUiVisibility = flags
    }

    private fun cancelSystemUiJob() {
        systemUiJob?.cancel()
    }

    private fun scheduleHideSystemUi() {
        cancelSystemUiJob()
        // Launched on the activity scope, which ScopedActivity cancels on stop; immersive mode is
        // checked again after the delay because it may have been turned off meanwhile.
        systemUiJob = launch {
            delay(2000L)

            if (isImmersiveEnabled()) {
                applySystemUiFlags(true, false)
            }

            systemUiJob = null
        }
    }

    fun initScrim(scrim: View) {
        this.scrimView = scrim

        // The wallpaper counts as dark only when both the feature flag and the theme attribute are
        // true; the gradient scrim is only set when it is not dark.
        wallpaperDark = FeatureFlags.isWallpaperDark && ThemeUtil.getBoolean(this, R.attr.isOnWallpaperDark)
        if (FeatureFlags.isWallpaperDark) ViewUtils.setLightStatusBar(wallpaperDark, this)

        if (!wallpaperDark) {
            scrim.background = ScrimUtil.makeCubicGradientScrimDrawable(ContextCompat.getColor(this, R.color.scrim_top),
                    8, Gravity.TOP)
        }

        scrim.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.decorView.setOnSystemUiVisibilityChangeListener(this)
        // Forced because systemUiVisible starts false, which would otherwise make the first hide
        // request return early.
        applySystemUiFlags(immersiveEnabled, true)
    }

    override fun onSystemUiVisibilityChange(visibility: Int) {
        // For example, reported flags that include FULLSCREEN give false, meaning the bar is
        // hidden.
        systemUiVisible = visibility and View.SYSTEM_UI_FLAG_FULLSCREEN != View.SYSTEM_UI_FLAG_FULLSCREEN

        if (immersiveEnabled) {
            if (systemUiVisible) {
                scheduleHideSystemUi()
            } else {
                cancelSystemUiJob()
            }
        } else if (!systemUiVisible) {
            applySystemUiFlags(false, false)
        }

        // The scrim slides to y 0 while the bar shows and up by its own height while the bar is
        // hidden, over 800 ms.
        if (!wallpaperDark) {
            scrimView?.also {
                it.animate().setDuration(800L).apply {
                    if (systemUiVisible) {
                        setInterpolator(CircularReveal.decelerateInterpolator)
                        y(0f)
                    } else {
                        setInterpolator(CircularReveal.accelerateInterpolator)
                        y(-it.height.toFloat())
                    }
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (immersiveEnabled) {
            if (hasFocus) {
                // Regaining focus hides the bar at once, unforced, so it only acts if the bar is
                // showing.
                applySystemUiFlags(true, false)
            } else {
                cancelSystemUiJob()
            }
        }
    }

    open fun getExtraUiFlags() = extraUiFlags

    fun isImmersiveEnabled(): Boolean = immersiveEnabled

    fun setImmersiveEnabled(enabled: Boolean) {
        // Disabling cancels any pending hide and shows the bar, while enabling hides it; both skip
        // when the bar is already in that state.
        if (immersiveEnabled == enabled) return

        immersiveEnabled = enabled

        if (!enabled) cancelSystemUiJob()
        applySystemUiFlags(enabled, false)
    }

    fun updateSystemUi(immersive: Boolean, force: Boolean) {
        // Ignored while immersive mode is disabled.
        if (immersiveEnabled) applySystemUiFlags(immersive, force)
    }
}
