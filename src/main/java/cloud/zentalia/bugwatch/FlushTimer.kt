package cloud.zentalia.bugwatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Periodically asks the worker to drain the queue while the scope is active.
 */
internal suspend fun CoroutineScope.runFlushTimer(
    interval: Long,
    bugWatch: BugWatch,
) {
    // Checks cancellation before each wait; delay also throws on cancellation, so the loop ends at
    // the next suspension point.
    while (isActive) {
        delay(interval)

        // The first drain happens only after one full interval, never at start.
        bugWatch.worker.drain()
    }
}
