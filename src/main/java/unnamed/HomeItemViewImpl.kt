/*
 * Builds a full-screen overlay at construction: the first five items of the save system's sorted
 * list, as numbered lines. It is added to the home activity's parent view and fades in. A tap
 * anywhere closes it through the overlay queue. dismiss fades it out and removes it only when the
 * fade ends.
 */
package unnamed

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity

/**
 * The year-in-review overlay: the most used apps of the year over a dark layer; a tap closes it.
 */
class HomeItemViewImpl(
        mainViewModel: LauncherComponent,
        private val homeActivity: HomeActivity,
        factory: HomeScreenFactory
) : HomeItemView(mainViewModel, homeActivity, factory) {

    private val root = FrameLayout(homeActivity).apply {
        setBackgroundColor(0xE6000000.toInt())
        // Clickable, so touches stop at the overlay instead of reaching the home list underneath.
        isClickable = true
        alpha = 0f
        setOnClickListener { close() }
    }

    init {
        val topApps = mainViewModel.saveSystem.getSortedItemInfos().take(5)
        root.addView(TextView(homeActivity).apply {
            setTextColor(Color.WHITE)
            textSize = 20f
            gravity = Gravity.CENTER
            // Example: labels A and B give "1. A" and "2. B" on two lines. With fewer than five
            // items there are fewer lines.
            text = topApps.mapIndexed { i, info -> "${i + 1}. ${info.label}" }.joinToString("\n")
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        homeActivity.parentView.addView(root, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.animate().alpha(1f).setDuration(300).start()
    }

    override fun dismiss() {
        root.animate().alpha(0f).setDuration(300).withEndAction {
            homeActivity.parentView.removeView(root)
        }.start()
    }
}
