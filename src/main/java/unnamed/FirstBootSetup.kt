/*
 * Queues the first-start overlay and starts the initial scan unless this is a replay. The
 * overlay's progress then follows the coroutines that the scan launched.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * First start: the terms overlay is queued and the initial app scan runs; the overlay's progress
 * follows the scan's tasks. With [replay] only the overlay is shown again.
 */
class FirstBootSetup(mainViewModel: LauncherComponent, replay: Boolean) {
    init {
        val manager = FirstStartManager(mainViewModel)
        mainViewModel.overlayQueue.add(manager)
        val job = mainViewModel.coroutineContext[Job]
        // Snapshot of the child jobs already running; any child that appears after initHome
        // belongs to the scan.
        val running = job?.children?.toSet() ?: emptySet()
        if (!replay) {
            mainViewModel.appUsageTracker.initHome()
        }
        // Only the scan started here is waited for.
        val tasks = job?.children?.filter { it !in running }?.toList() ?: emptyList()
        mainViewModel.launch {
            tasks.forEachIndexed { i, task ->
                task.join()
                // Progress never reaches 1 in this loop. With 3 tasks the steps are 0.25, 0.5 and
                // 0.75, and complete then sets 1. With no new tasks, complete runs at once.
                manager.setProgress((i + 1f) / (tasks.size + 1f))
            }
            manager.complete()
        }
    }
}
