package unnamed

/**
 * Always reports non-blocking mode, and close does nothing.
 */
internal object NonBlockingDispatcher : Dispatcher {
    override val mode: BlockingMode
        get() = BlockingMode.NON_BLOCKING

    override fun close() {
    }
}
