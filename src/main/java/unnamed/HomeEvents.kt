/*
 * Holds the home screen's shared UI state as LiveData and routes integer actions to the
 * HomeActivity given to bindActivity. Single actions go through a value holder, optionally with
 * one payload that the observer clears once it has handled the action. Queued actions collect in
 * one list that is re-posted; its observer handles each action in order and then empties the list.
 * Visibility listeners are called directly, not through LiveData.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.IntValueHolder

class HomeEvents {
    private val relay = IntValueHolder()
    /**
     * Starts empty with capacity 2. The same list instance is mutated and re-posted, never
     * replaced.
     */
    private val pendingActions = MutableLiveData<MutableList<Int>>(ArrayList(2))
    /**
     * Read by the relay observer with the next action, then reset to null.
     */
    private var payload: Any? = null
    private val lifecycleListeners = ArrayList<HomeLifecycle.VisibilityListener>()
    val visible = MutableLiveData<Boolean>()
    val searchActive = MutableLiveData(false)
    val loading = MutableLiveData<Boolean>()
    val settingsHintVisible = MutableLiveData<Boolean>()
    val animationsEnabled = MutableLiveData(true)

    fun isSearchActive(): Boolean {
        return searchActive.value ?: false
    }

    fun setSearchActive(active: Boolean) {
        searchActive.value = active
    }

    fun setVisible(visible: Boolean) {
        this.visible.value = visible
    }

    fun postAction(action: Int) {
        relay.setInt(action)
    }

    fun postActionWithPayload(action: Int, payload: Any) {
        // Set before the action is relayed, because the observer reads it when handling that
        // action.
        this.payload = payload
        relay.setInt(action)
    }

    fun enqueueAction(action: Int) {
        pendingActions.value?.add(action)
        // Adding to the list does not notify observers; assigning the value back does.
        pendingActions.value = pendingActions.value
    }

    fun openSearch() {
        enqueueAction(27)
    }

    /** Recreates the home activity, so that a new theme or font takes effect. */
    fun refresh() {
        postAction(45)
    }

    fun resetToHome() {
        enqueueAction(0)
    }

    fun notifyHidden() {
        for (l in lifecycleListeners) {
            l.onHide()
        }
    }

    fun notifyShown(time: Long) {
        for (l in lifecycleListeners) {
            l.onShow(time)
        }
    }

    fun addLifecycleListener(l: HomeLifecycle.VisibilityListener) {
        // Duplicates are ignored, so each listener gets one call per event.
        if (!lifecycleListeners.contains(l)) {
            lifecycleListeners.add(l)
        }
    }

    fun removeLifecycleListener(l: HomeLifecycle.VisibilityListener) {
        lifecycleListeners.remove(l)
    }

    fun bindActivity(activity: HomeActivity) {
        relay.observe(activity, Observer {
            activity.handleAction(it, payload)
            // Cleared so a later postAction without a payload reaches the activity with null.
            payload = null
        })
        pendingActions.observe(activity, Observer {
            for (action in it) {
                activity.handleAction(action, null)
            }
            // Emptied so that a re-delivery of the same list, such as on reactivation, does not
            // replay actions.
            it.clear()
        })
    }
}
