/*
 * Holds only a listener interface whose methods do nothing by default, so implementers override
 * just the events they need.
 */
package unnamed

/**
 * Visibility events of the home screen that [HomeEvents] hands to its listeners.
 */
object HomeLifecycle {
    interface VisibilityListener {
        /** The home screen is shown; [time] is the current time in ms. */
        fun onShow(time: Long) {}

        /** The home screen is no longer shown. */
        fun onHide() {}
    }
}
