/*
 * Sends every Int, including those passed to setValue, through setEvent.
 */
package dralalio.launcher.util

class IntValueHolder : SingleLiveEvent<Int>() {
    fun setInt(value: Int) {
        setEvent(value)
    }

    final override fun setValue(value: Int) = setInt(value)
}
