package cloud.zentalia.bugwatch

/**
 * Programmer/configuration errors raised by the public API surface.
 */
sealed class BugWatchError(message: String) : Exception(message) {
    /**
     * Singletons carry fixed messages; only InvalidOption varies, through its detail.
     */
    object NotStarted : BugWatchError("BugWatch has not been initialized")
    object InvalidProjectKey : BugWatchError("Invalid BugWatch project key")
    data class InvalidOption(val detail: String) : BugWatchError("Invalid BugWatch option: $detail")
}
