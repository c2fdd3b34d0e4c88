/*
 * Finds a view by ID under a root fetched at access time, and caches it once found so later reads
 * skip the lookup.
 */
package dralalio.launcher.util

import android.view.View

class LazyView<V : View>(private val getRoot: () -> View,
                         private val viewId: Int) : Lazy<V> {

    private var cachedView: V? = null

    override val value: V get() {
        return cachedView ?: getRoot().findViewById<V>(viewId).also { cachedView = it }
    }

    override fun isInitialized() = cachedView != null

}
