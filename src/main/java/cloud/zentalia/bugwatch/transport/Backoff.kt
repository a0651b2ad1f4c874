package cloud.zentalia.bugwatch.transport

import kotlin.math.min
import kotlin.random.Random

/**
 * Exponential backoff with jitter. The delay before retry [attempt] (0-based) is
 * `min(max, initial * 2^attempt)` scaled by a random factor in `[0.5, 1.0)`. [random] is injectable.
 */
internal object Backoff {

    fun delayFor(policy: RetryPolicy, attempt: Int, random: Random = Random.Default): Long {
        // Capping the shift at 30 keeps 1L shl attempt from wrapping; with defaults, attempt 3
        // gives 200 * 8 = 1600 ms before jitter.
        val exponential = policy.initialDelayMs * (1L shl attempt.coerceAtMost(30))
        val base = min(exponential, policy.maxDelayMs)
        // Jitter spans [0.5, 1.0), so a 5000 ms base yields 2500 to just under 5000 ms.
        val jitterFactor = 0.5 + random.nextDouble() * 0.5
        return (base * jitterFactor).toLong().coerceAtLeast(0)
    }
}
