/*
 * Exercises HTTP delivery against a MockWebServer: NDJSON batches, the signed token header, retry
 * and drop rules, the queue cap across restarts, sending again when the network returns, and the
 * flush timer. Responses are queued on the server in order and answer requests as they arrive.
 * take() blocks up to ten seconds for the next request, while a short takeRequest returning null
 * proves that no further request was made.
 */
package cloud.zentalia.bugwatch

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import cloud.zentalia.bugwatch.transport.HttpTransport
import cloud.zentalia.bugwatch.transport.NetworkMonitor
import cloud.zentalia.bugwatch.transport.RetryPolicy
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DeliveryTest : BugWatchTestBase() {
    private val server = MockWebServer().apply { start() }
    private val endpoint = server.url("/").toString()
    /**
     * One-millisecond delays keep the three retry attempts fast.
     */
    private val fastRetry = RetryPolicy(initialDelayMs = 1, maxDelayMs = 1, maxAttempts = 3)

    @After
    fun stopServer() = server.shutdown()

    /**
     * The real HTTP transport, pointed at the mock server, replaces the recording transport used
     * by the other tests.
     */
    private fun startHttp(options: BugWatchOptions = options(endpoint).copy(retry = fastRetry)) =
        BugWatch.initializeForTest(app, options, HttpTransport(endpoint, 1_000))

    /**
     * The tests treat 202 as a successful delivery.
     */
    private fun ok() = MockResponse().setResponseCode(202)

    private fun take(): RecordedRequest = server.takeRequest(10, TimeUnit.SECONDS)!!

    private fun messages(request: RecordedRequest) = decodeEvents(request.body.readUtf8()).map { it.message }

    @Test
    fun flushDeliversSignedNdjsonBatchesToTheIngestPath() {
        server.enqueue(ok())
        server.enqueue(ok())
        // batchSize 2 splits three events into two requests: "a" and "b", then "c".
        startHttp(options(endpoint).copy(batchSize = 2, environment = "staging"))
        listOf("a", "b", "c").forEach { BugWatch.captureMessage(it) }
        BugWatch.flushBlocking()

        val first = take()
        assertEquals("POST", first.method)
        assertEquals("/api/v1/bugwatch/ingest/mobile", first.path)
        assertEquals("application/x-ndjson", first.getHeader("Content-Type"))
        assertEquals(listOf("a", "b"), messages(first))
        assertEquals(listOf("c"), messages(take()))

        // The token is checked without the SDK: the test recomputes HMAC-SHA256 over
        // "header.payload" with the app secret and compares the unpadded base64url result with the
        // signature part.
        val (header, payload, signature) = first.getHeader("x-bugwatch-token")!!.split(".")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("s3cret".toByteArray(), "HmacSHA256")) }
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("$header.$payload".toByteArray()))
        assertEquals(expected, signature)
        val decoder = Base64.getUrlDecoder()
        assertEquals("""{"alg":"HS256","typ":"JWT"}""", String(decoder.decode(header)))
        val claims = Json.parseToJsonElement(String(decoder.decode(payload))).jsonObject
        assertEquals("proj-1", claims["pid"]?.jsonPrimitive?.content)
        assertEquals("staging", claims["env"]?.jsonPrimitive?.content)
        val iat = claims["iat"]!!.jsonPrimitive.content.toLong()
        // iat is in epoch seconds and must be within 60 seconds of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - iat) < 60)
    }

    @Test
    fun retryableFailuresKeepTheBatchQueuedAndClientErrorsDropIt() {
        // Responses in order are 503, 429, 503, 400, then 202. The first flush uses all three
        // attempts on retryable codes and keeps the batch queued, with no fourth request within
        // 200 ms.
        repeat(3) { server.enqueue(MockResponse().setResponseCode(if (it == 1) 429 else 503)) }
        server.enqueue(MockResponse().setResponseCode(400))
        server.enqueue(ok())
        startHttp()
        BugWatch.captureMessage("kept")
        BugWatch.flushBlocking()
        repeat(3) { assertEquals(listOf("kept"), messages(take())) }
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS))

        // This flush gets the 400, which drops the batch. The next flush therefore sends only
        // "after drop", which shows that "kept" is gone.
        BugWatch.flushBlocking()
        assertEquals(listOf("kept"), messages(take()))
        BugWatch.captureMessage("after drop")
        BugWatch.flushBlocking()
        assertEquals(listOf("after drop"), messages(take()))
    }

    @Test
    fun queueKeepsTheNewestEventsAndDeliversThemAtTheNextStart() {
        // maxQueueSize 3 keeps only the newest three of five events on disk, so m1 and m2 are
        // lost.
        startHttp(options(endpoint).copy(maxQueueSize = 3))
        (1..5).forEach { BugWatch.captureMessage("m$it") }
        BugWatch.close()

        server.enqueue(ok())
        // After the restart, the persisted m3 to m5 go out together in one request without a flush
        // call.
        BugWatch.initialize(app, options(endpoint).copy(flushIntervalMs = 0))
        assertEquals(listOf("m3", "m4", "m5"), messages(take()))
    }

    @Test
    fun anEventQueuedOfflineIsDeliveredWhenTheNetworkReturns() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the monitor starts offline, so the event stays queued instead of
        // being sent.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        startHttp()
        BugWatch.captureMessage("offline")
        BugWatch.close()
        server.enqueue(MockResponse().setResponseCode(503))
        // With a single attempt, the 503 ends this try, and no second request comes within 300 ms.
        BugWatch.initialize(app, options(endpoint).copy(retry = fastRetry.copy(maxAttempts = 1), flushIntervalMs = 0))
        assertEquals(listOf("offline"), messages(take()))
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

        server.enqueue(ok())
        val callbacks = shadowOf(connectivity).networkCallbacks
        assertTrue(callbacks.isNotEmpty())
        // Firing onAvailable on every registered callback makes the queued event go out again, and
        // this time it gets the 202.
        callbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        assertEquals(listOf("offline"), messages(take()))
    }

    @Test
    fun anUnvalidatedSecondNetworkLeavesTheMonitorOnline() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        fun caps(vararg capabilities: Int) = ShadowNetworkCapabilities.newInstance().also { caps ->
            capabilities.forEach { shadowOf(caps).addCapability(it) }
        }
        val internet = NetworkCapabilities.NET_CAPABILITY_INTERNET
        // The active network has both the internet and validated capabilities, so the monitor
        // starts online.
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork, caps(internet, NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        )
        val monitor = NetworkMonitor(app).apply { start() }
        assertTrue(monitor.online.value)
        // A second network that reports internet without validated does not switch the monitor to
        // offline.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(2), caps(internet)) }
        assertTrue(monitor.online.value)
        monitor.stop()
    }

    @Test
    fun theFlushTimerDeliversWithoutAFlushCall() {
        server.enqueue(MockResponse().setResponseCode(503))
        // With a 300 ms interval the timer sends without any flush call; after the 503, a later
        // tick sends the same event again once a 202 is queued.
        BugWatch.initialize(app, options(endpoint).copy(retry = fastRetry.copy(maxAttempts = 1), flushIntervalMs = 300))
        BugWatch.captureMessage("timed")
        assertEquals(listOf("timed"), messages(take()))

        server.enqueue(ok())
        assertEquals(listOf("timed"), messages(take()))
    }
}
