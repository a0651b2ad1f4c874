package cloud.zentalia.bugwatch.transport

/**
 * Sends an NDJSON batch and classifies the outcome.
 */
interface Transport {
    /**
     * Posts [ndjsonBody] to the ingest endpoint with [token]. Network and HTTP failures are reported
     * as a [TransportResult] rather than thrown.
     */
    fun send(ndjsonBody: ByteArray, token: String): TransportResult
}
