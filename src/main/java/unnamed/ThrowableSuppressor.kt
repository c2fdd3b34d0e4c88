package unnamed

import java.lang.reflect.Method

open class ThrowableSuppressor {

    private object AddSuppressedHolder {

        /**
         * Throwable's addSuppressed(Throwable) method, or null where it does not exist.
         */
        val addSuppressedMethod: Method? = Throwable::class.java.methods.find {
            it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
        }

    }

    /**
     * Adds [exception] to the suppressed exceptions of [cause] if the method is available.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Does nothing when the method is absent; errors thrown by the call arrive wrapped in
        // InvocationTargetException.
        AddSuppressedHolder.addSuppressedMethod?.invoke(cause, exception)
    }

}
