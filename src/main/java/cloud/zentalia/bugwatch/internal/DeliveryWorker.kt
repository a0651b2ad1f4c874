package cloud.zentalia.bugwatch.internal

import cloud.zentalia.bugwatch.transport.Backoff
import cloud.zentalia.bugwatch.transport.RetryPolicy
import cloud.zentalia.bugwatch.transport.Transport
import cloud.zentalia.bugwatch.transport.TransportResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Single-flight drain loop over a [PersistentEventQueue]. Reads pending records in batches,
 * signs a fresh token per attempt, sends each batch on the IO dispatcher and applies [Backoff]
 * on retryable failures. A batch leaves the queue once it is delivered or dropped (4xx); a batch
 * whose retries ran out stays queued and ends the drain, for the next flush.
 */
class DeliveryWorker(
    private val signer: TokenSigner,
    private val transport: Transport,
    private val queue: PersistentEventQueue,
    private val projectId: String,
    private val environment: String,
    batchSize: Int,
    private val retry: RetryPolicy,
    private val log: (String) -> Unit = {},
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    // A batch size of zero or less becomes 1, so each pass loads at least one record.
    private val batchSize = batchSize.coerceAtLeast(1)
    private val mutex = Mutex()

    /** Drains the queue batch by batch until it is empty; returns at once if a drain is already running. */
    suspend fun drain() {
        // tryLock rather than lock: a concurrent caller returns at once instead of queueing a
        // second drain behind the first.
        if (!mutex.tryLock()) return
        try {
            while (true) {
                val records = queue.loadPending(batchSize)
                if (records.isEmpty()) return
                val result = deliverWithRetry(records)
                // Retries ran out: the batch stays queued and this drain ends instead of reloading
                // the same records; a later flush sends it again.
                if (result == TransportResult.RETRYABLE) {
                    log("kept ${records.size} event(s) queued for a later flush")
                    return
                }
                queue.removeDelivered(records.map { it.eventId })
                if (result == TransportResult.SUCCESS) {
                    log("delivered ${records.size} event(s)")
                } else {
                    log("dropped ${records.size} undeliverable event(s)")
                }
            }
        } finally {
            mutex.unlock()
        }
    }

    /** Returns SUCCESS, DROP, or RETRYABLE once the retries ran out. */
    private suspend fun deliverWithRetry(records: List<PersistentEventQueue.Record>): TransportResult {
        // Each record's line ends with a newline, including the last.
        val body = records.joinToString(separator = "\n", postfix = "\n") { it.line }
            .toByteArray(Charsets.UTF_8)
        // Zero or negative maxAttempts still allows one send.
        val maxAttempts = retry.maxAttempts.coerceAtLeast(1)
        var attempt = 0
        while (attempt < maxAttempts) {
            // A fresh token is signed before every attempt, so a retry after a long backoff never
            // reuses an older token.
            val token = signer.signNow(projectId, environment)
            when (val result = withContext(ioDispatcher) { transport.send(body, token) }) {
                TransportResult.SUCCESS, TransportResult.DROP -> return result
                TransportResult.RETRYABLE -> {
                    attempt++
                    if (attempt >= maxAttempts) return result
                    // Backoff is given the zero-based retry index: after the first failure attempt
                    // is 1, so it asks for index 0.
                    val delayMs = Backoff.delayFor(retry, attempt - 1)
                    log("retryable failure, attempt $attempt/$maxAttempts, backing off ${delayMs}ms")
                    sleep(delayMs.coerceAtLeast(0))
                }
            }
        }
        return TransportResult.RETRYABLE
    }
}
