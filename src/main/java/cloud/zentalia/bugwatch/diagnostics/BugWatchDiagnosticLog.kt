package cloud.zentalia.bugwatch.diagnostics

/**
 * Optional sink for SDK-internal diagnostic lines.
 *
 * Internal diagnostic messages reach this seam ONLY when a handler was
 * registered via [setHandler]; otherwise behavior is a no-op.
 *
 * ```
 * BugWatchDiagnosticLog.setHandler(object : BugWatchDiagnosticLog.Handler {
 *     override fun onLog(line: String) { Log.d("bugwatch", line) }
 * })
 * ```
 */
public object BugWatchDiagnosticLog {

    /** Receives one diagnostic line per SDK-internal event. Must never throw. */
    public fun interface Handler {
        public fun onLog(line: String)
    }

    // Written under the lock, read without it on the hot path; volatile
    // gives readers visibility of the latest handler.
    @Volatile
    private var handler: Handler? = null

    private val lock = Any()

    /**
     * Register (or replace) the diagnostic handler. Passing `null` disables
     * the seam.
     */
    public fun setHandler(handler: Handler?) {
        // The lock only orders writers against each other. emit never takes it, so a line may
        // still go to the previous handler just after a replacement.
        synchronized(lock) {
            this.handler = handler
        }
    }

    /** @suppress Internal dispatch to the registered handler, if any. */
    internal fun emit(line: String) {
        // The handler is read once per call, so a concurrent setHandler(null) cannot null it
        // between the check and the call. Anything onLog throws reaches the caller of emit.
        handler?.onLog(line)
    }
}
