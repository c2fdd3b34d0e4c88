/*
 * Makes a LiveData that delivers each value set through setEvent only once. The pending flag is
 * raised on set and cleared by the first wrapped observer that receives the value.
 */
package dralalio.launcher.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.DebugLog

open class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    fun setEvent(t: T) {
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Only the first observer to run after setEvent wins the compareAndSet, and null values are
     * not forwarded. Resetting the value to null dispatches again, but with pending already false
     * that dispatch is ignored.
     */
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {

        if (hasObservers()) {
            DebugLog.d("Multiple observers registered but only one will be notified of changes.")
        }

        super.observe(owner, Observer { t ->
            if (pending.compareAndSet(true, false)) {
                if (t != null) {
                    observer.onChanged(t)
                }
                super@SingleLiveEvent.setValue(null)
            }
        })
    }
}
