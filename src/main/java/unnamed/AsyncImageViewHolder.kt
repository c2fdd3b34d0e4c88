/*
 * A view holder that shows an icon and a header, optionally sizing the icon through the icon
 * manager at construction. It tracks at most one coroutine Job loading the icon: replaceJob
 * cancels the old load before storing a new one, and applyIconDrawable cancels any pending load
 * before showing a finished drawable.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Job

open class AsyncImageViewHolder(mainViewModel: LauncherComponent,
                                adapterClickListener: AdapterClickListener,
                                itemView: View,
                                enabled: Boolean = true,
                                sizeIcon: Boolean = true)
    : HomeScreenAdapter.BaseViewHolder(mainViewModel, adapterClickListener, itemView, enabled) {
    val iconImageView: ImageView = itemView.findViewById(R.id.icon_image_view)
    val headerTextView: TextView = itemView.findViewById(R.id.header_text_view)
    private var job: Job? = null

    init {
        if (sizeIcon) {
            mainViewModel.iconManager.setViewIconSize(iconImageView)
        }
    }

    /**
     * Cancels the previous load first, so an older job for this holder is cancelled before the new
     * one is kept.
     */
    fun replaceJob(newJob: Job?) {
        job?.cancel()
        job = newJob
    }

    fun applyIconDrawable(drawable: Drawable?): Boolean {
        job?.cancel()
        job = null
        iconImageView.setImageDrawable(drawable)
        // Returns true only when a non-null drawable was set.
        return drawable != null
    }

    override fun toString(): String {
        return "AsyncImageViewHolder(iconImageView=$iconImageView, headerTextView=$headerTextView)"
    }
    fun setIconDrawable(drawable: Drawable?) {
        iconImageView.setImageDrawable(drawable)
        job = null
    }
}
