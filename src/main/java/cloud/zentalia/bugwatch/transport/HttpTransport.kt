/*
 * Turns the endpoint into the ingest URL, opens a POST with the token and NDJSON content type,
 * writes the batch, reads the status and drains the response body, then maps the status through
 * classify. Every exception becomes RETRYABLE, and the connection is disconnected in finally on
 * every path.
 */
package cloud.zentalia.bugwatch.transport

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * POSTs NDJSON batches to `{endpoint}/api/v1/bugwatch/ingest/mobile` with the `x-bugwatch-token`
 * header, using `java.net.HttpURLConnection`.
 */
internal class HttpTransport(
    private val endpoint: String,
    private val requestTimeoutMs: Int,
) : Transport {

    /**
     * Trailing slashes are trimmed, so "host/" and "host" both give a single slash before the
     * path.
     */
    val ingestUrl: String get() = endpoint.trimEnd('/') + "/api/v1/bugwatch/ingest/mobile"

    override fun send(ndjsonBody: ByteArray, token: String): TransportResult {
        var connection: HttpURLConnection? = null
        // Timeouts below one second are raised, so 0 becomes 1000 ms for both connect and read.
        val timeout = requestTimeoutMs.coerceAtLeast(1000)
        return try {
            connection = (URL(ingestUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = timeout
                readTimeout = timeout
                doOutput = true
                setRequestProperty("x-bugwatch-token", token)
                setRequestProperty("Content-Type", "application/x-ndjson")
            }
            connection.outputStream.use { it.write(ndjsonBody) }
            val status = connection.responseCode
            // Read and discard the response body; failures here are ignored.
            runCatching {
                // errorStream can be null, which the safe call skips.
                val stream = if (status in 200..399) connection.inputStream else connection.errorStream
                stream?.use { it.readBytes() }
            }
            classify(status)
        } catch (e: IOException) {
            TransportResult.RETRYABLE
        } catch (e: Exception) {
            // Anything unexpected is retried.
            TransportResult.RETRYABLE
        } finally {
            // Stays null when opening the connection threw, so nothing is disconnected.
            connection?.disconnect()
        }
    }

    companion object {
        /**
         * HTTP status -> retry decision: 2xx succeeds, 429 and 5xx are retryable, every other status
         * drops.
         */
        fun classify(statusCode: Int): TransportResult = when {
            // A 3xx status still falls through to DROP.
            statusCode in 200..299 -> TransportResult.SUCCESS
            statusCode == 429 || statusCode in 500..599 -> TransportResult.RETRYABLE
            else -> TransportResult.DROP
        }
    }
}
