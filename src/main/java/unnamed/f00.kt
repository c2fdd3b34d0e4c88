package unnamed

/**
 * Function without parameters.
 */
interface f00<out R> : Function<R> {
    /**
     * Takes no arguments; R is covariant, so f00<String> can serve as f00<Any>.
     */
    operator fun invoke(): R
}
