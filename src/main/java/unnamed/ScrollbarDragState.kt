/*
 * Two flags feed one LiveData value that starts false and is true only while started is set and
 * dragging is clear; it is written only when the result changes, so observers get no repeated
 * values.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

/**
 * Whether the home list takes touches: only once the home activity has started and while the
 * scrollbar is not being dragged.
 */
class ScrollbarDragState {
    private var started = false
    private var dragging = false
    val recyclerEnabled = MutableLiveData(false)

    fun setStarted(started: Boolean) {
        this.started = started
        update()
    }

    fun setDragging(dragging: Boolean) {
        this.dragging = dragging
        update()
    }

    private fun update() {
        val enabled = started && !dragging
        if (recyclerEnabled.value != enabled) recyclerEnabled.value = enabled
    }
}
