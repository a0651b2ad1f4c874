package cloud.zentalia.bugwatch.transport

/**
 * Bounded exponential backoff with jitter for retryable transport failures (timeout / network /
 * 5xx / 429).
 */
data class RetryPolicy(
    val initialDelayMs: Long = 200,
    val maxDelayMs: Long = 5_000,
    val maxAttempts: Int = 3,
)
