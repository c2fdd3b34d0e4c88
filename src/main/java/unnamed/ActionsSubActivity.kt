/*
 * Keeps two independent flags, busy and loading, and shows one centred indeterminate spinner in
 * the parent while either of them is true. The spinner is created the first time it is needed and
 * after that is only toggled between visible and gone. release removes both the spinner and the
 * current snackbar; a later setBusy or setLoading call builds a new spinner.
 */
package unnamed

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.google.android.material.snackbar.Snackbar
import dralalio.launcher.core.LauncherComponent

/**
 * Messages of the actions sheet at the bottom of home, and a spinner while actions load.
 */
class ActionsSubActivity(private val mainViewModel: LauncherComponent, private val parent: ViewGroup) {
    private var progressBar: ProgressBar? = null
    private var snackbar: Snackbar? = null
    /**
     * Either flag alone keeps the spinner visible: calling setBusy(false) while loading is true
     * leaves it showing.
     */
    private var busy = false
    private var loading = false

    fun setBusy(busy: Boolean) {
        this.busy = busy
        updateProgress()
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
        updateProgress()
    }

    fun show(text: CharSequence) {
        // Only one message shows at a time: the previous one is dismissed before the new one
        // appears.
        snackbar?.dismiss()
        snackbar = Snackbar.make(parent, text, Snackbar.LENGTH_LONG).also { it.show() }
    }

    fun release() {
        snackbar?.dismiss()
        snackbar = null
        progressBar?.let { parent.removeView(it) }
        progressBar = null
    }

    private fun updateProgress() {
        val show = busy || loading
        var bar = progressBar
        if (show && bar == null) {
            bar = ProgressBar(parent.context).apply { isIndeterminate = true }
            parent.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            progressBar = bar
        }
        // Hidden with GONE rather than removed, so the same spinner is reused the next time a flag
        // turns on.
        bar?.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
    }
}
