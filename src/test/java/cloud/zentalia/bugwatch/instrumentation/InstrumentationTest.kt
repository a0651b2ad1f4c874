package cloud.zentalia.bugwatch.instrumentation

import android.app.Activity
import cloud.zentalia.bugwatch.BugWatch
import cloud.zentalia.bugwatch.BugWatchTestBase
import cloud.zentalia.bugwatch.decodeEvents
import cloud.zentalia.bugwatch.model.BugWatchEvent
import cloud.zentalia.bugwatch.model.Severity
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstrumentationTest : BugWatchTestBase() {

    @Test
    fun anrWatchdogReportsOnePerStallAndAgainAfterRecovery() {
        val posted = mutableListOf<() -> Unit>()
        val slept = mutableListOf<Long>()
        var mainKeepsUp = true
        BugWatch.initializeForAnrTest(
            app, options().copy(enableAnrTracking = true, anrThresholdMs = 200), transport,
            postToMain = { posted += it },
            mainStack = { arrayOf(StackTraceElement("com.example.Main", "block", "Main.kt", 42)) },
            // While the watchdog waits, a main thread that keeps up runs what was posted to it.
            sleep = { ms -> slept += ms; if (mainKeepsUp) posted.toList().also { posted.clear() }.forEach { it() } },
        )
        val watchdog = BugWatch.shared!!.anrWatchdog!!

        repeat(2) { watchdog.tick() }
        assertEquals(emptyList<BugWatchEvent>(), delivered())
        assertEquals(listOf(1_000L, 1_000L), slept)

        mainKeepsUp = false
        repeat(3) { watchdog.tick() }
        val anr = delivered().single()
        assertEquals("error", anr.level)
        assertEquals("ANR", anr.exception?.type)
        assertEquals("com.example.Main.block", anr.exception?.stacktrace?.single()?.function)
        assertEquals("1000", anr.tags?.get("anr.duration_ms"))

        mainKeepsUp = true
        watchdog.tick()
        assertEquals(emptyList<BugWatchEvent>(), delivered())
        mainKeepsUp = false
        repeat(2) { watchdog.tick() }
        assertEquals(1, delivered().size)
    }

    @Test
    fun aHeldMainLooperIsReportedAsAnAnr() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(202))
        BugWatch.initialize(app, options(server.url("/").toString()).copy(enableAnrTracking = true, anrThresholdMs = 1_000))
        // This test thread is the main looper's thread and runs none of its messages while it waits.
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        val anr = decodeEvents(request.body.readUtf8()).single()
        assertEquals("ANR", anr.exception?.type)
        assertTrue(anr.exception!!.stacktrace!!.any { it.function == "java.lang.Thread.sleep" || it.function!!.contains("takeRequest") })
        server.shutdown()
    }

    @Test
    fun activityLifecycleLeavesBreadcrumbsOnTheNextEvent() {
        start(options().copy(enableAutoBreadcrumbs = true))
        Robolectric.buildActivity(Activity::class.java).create().start().resume().pause().stop()
        BugWatch.captureMessage("after lifecycle")
        val crumbs = delivered().single().breadcrumbs!!.map { it.category to it.message }
        assertEquals(
            listOf(
                "ui.lifecycle" to "Activity created",
                "ui.lifecycle" to "Activity started",
                "ui.lifecycle" to "Activity resumed",
                "app.lifecycle" to "app.foreground",
                "ui.lifecycle" to "Activity paused",
                "app.lifecycle" to "app.background",
                "ui.lifecycle" to "Activity stopped",
            ),
            crumbs,
        )
        BugWatch.close()

        start()
        Robolectric.buildActivity(Activity::class.java).create().start().resume()
        BugWatch.captureMessage("no crumbs")
        assertNull(delivered().single().breadcrumbs)
    }

    @Test
    fun okHttpCallsBecomeNetworkBreadcrumbs() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(200))
        server.enqueue(MockResponse().setResponseCode(503))
        start()
        val client = OkHttpClient.Builder().addInterceptor(BugWatch.okHttpInterceptor()!!).build()
        client.newCall(Request.Builder().url(server.url("/v1/items?token=abc")).build()).execute().close()
        client.newCall(Request.Builder().url(server.url("/v1/fail")).post("".toRequestBody()).build()).execute().close()
        server.shutdown()
        val thrown = runCatching { client.newCall(Request.Builder().url(server.url("/gone")).build()).execute() }
        assertTrue(thrown.exceptionOrNull() is IOException)

        BugWatch.captureMessage("after calls")
        val crumbs = delivered().single().breadcrumbs!!
        assertEquals(listOf("network"), crumbs.map { it.category }.distinct())
        assertEquals(listOf(Severity.INFO, Severity.WARN, Severity.WARN), crumbs.map { it.severity })
        val ok = crumbs[0].data!!
        assertEquals("GET", ok["method"])
        assertEquals(server.hostName, ok["host"])
        assertEquals("/v1/items", ok["path"])
        assertEquals("200", ok["status_code"])
        assertTrue(ok.getValue("duration_ms").toLong() >= 0)
        assertEquals("POST", crumbs[1].data!!["method"])
        assertEquals("503", crumbs[1].data!!["status_code"])
        assertFalse(crumbs[2].data!!.containsKey("status_code"))
    }

    @Test
    fun networkBreadcrumbsSkipIngestDeniedAndUnlistedHosts() {
        start(
            options("https://ingest.example.net").copy(
                networkBreadcrumbAllowedHosts = listOf("*.example.com", "api.other.org", "blocked.example.com"),
                networkBreadcrumbDeniedHosts = listOf("blocked.example.com"),
            ),
        )
        val interceptor = BugWatch.okHttpInterceptor()!!
        assertTrue(interceptor.shouldRecord("shop.example.com", "/cart"))
        assertTrue(interceptor.shouldRecord("API.other.org", "/"))
        assertFalse(interceptor.shouldRecord("example.com", "/"))
        assertFalse(interceptor.shouldRecord("elsewhere.io", "/"))
        assertFalse(interceptor.shouldRecord("blocked.example.com", "/"))
        assertFalse(interceptor.shouldRecord("ingest.example.net", "/anything"))
        assertFalse(interceptor.shouldRecord("shop.example.com", "/api/v1/bugwatch/ingest/mobile"))
        BugWatch.close()

        start(options().copy(enableNetworkBreadcrumbs = false))
        assertNull(BugWatch.okHttpInterceptor())
    }
}
