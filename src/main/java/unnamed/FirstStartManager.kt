/*
 * Overlay item that holds the first-start progress state as LiveData. FirstBootSetup pushes
 * progress and completion into it, and the FirstStartController it creates receives this manager.
 * isDone reads the accepted-terms flag that FirstStartAction writes.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.FirstStartController
import dralalio.launcher.ui.HomeActivity

/**
 * The first-start overlay: the terms screen, shown while the first boot's setup runs. [progress]
 * goes from 0 to 1 and [completed] turns true when the setup has finished.
 */
class FirstStartManager(mainViewModel: LauncherComponent) : HomeItem(mainViewModel) {
    val progress = MutableLiveData(0f)
    val completed = MutableLiveData(false)

    /** The terms were already accepted in an earlier first start (a replay). */
    val isDone: Boolean
        get() = getViewModel().sharedPreferences.getBoolean(KEY_ACCEPTED_TERMS, false)

    /**
     * This sets LiveData.value, which must happen on the main thread.
     */
    fun setProgress(value: Float) {
        progress.value = value
    }

    fun complete() {
        progress.value = 1f
        completed.value = true
    }

    override fun createItem(activity: HomeActivity): HomeItemView =
            FirstStartController(getViewModel(), activity, this)

    companion object {
        const val KEY_ACCEPTED_TERMS = "dralalio.launcher.key.ACCEPTED_TERMS"
    }
}
