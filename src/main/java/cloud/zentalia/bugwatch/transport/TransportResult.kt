package cloud.zentalia.bugwatch.transport

/**
 * Outcome of a single POST: 2xx -> [SUCCESS]; 429 / 5xx / network / timeout -> [RETRYABLE];
 * any other status -> [DROP].
 */
enum class TransportResult {
    /**
     * Only DROP discards a batch without retrying; RETRYABLE still counts against maxAttempts.
     */
    SUCCESS,
    RETRYABLE,
    DROP,
}
