/*
 * Base screen that rebuilds its item list in a coroutine. Each new request cancels the previous
 * job, and only a job still active at the end calls finishUpdate. Detaching also cancels the job.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class UpdateAllAsyncScreen(
        mainViewModel: LauncherComponent, screenTag: Int, visiblePanels: Array<Int> = arrayOf()
) : ViewModelScreen(mainViewModel, screenTag, visiblePanels) {

    private var updateJob: Job? = null

    /* Life cycle */
    final override fun updateHSIListAndScrollbar(): Boolean {
        // cancel a running update
        if (updateJob != null) updateJob!!.cancel()

        // load new items and update adapter
        updateJob = viewModel.launch {
            updateHSIListAndScrollbarAsync()

            // A job cancelled while loading skips finishUpdate and leaves updateJob alone, because
            // that field may already point to the newer job.
            if (isActive) {
                finishUpdate()
                updateJob = null
            }
        }

        // Returns right after starting the job, before any items are loaded.
        return false
    }

    protected fun cancelUpdate() {
        if (updateJob != null) updateJob!!.cancel()
        updateJob = null
    }

    override fun onDetach() {
        super.onDetach()
        cancelUpdate()
    }

    abstract suspend fun updateHSIListAndScrollbarAsync()
}
