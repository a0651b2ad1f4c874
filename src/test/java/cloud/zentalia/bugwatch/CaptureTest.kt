/*
 * Robolectric tests of the public capture API; each test starts BugWatch through the base class
 * with a recording transport and reads back what a blocking flush delivered. They cover the
 * initialize and close lifecycle, the three capture forms and the fields every event carries, and
 * scope carried into later events with sensitive keys filtered. They also cover the breadcrumb
 * cap, the sampleRate and enabled gates, and diagnostic lines under the debug flag.
 */
package cloud.zentalia.bugwatch

import cloud.zentalia.bugwatch.diagnostics.BugWatchDiagnosticLog
import cloud.zentalia.bugwatch.model.Breadcrumb
import cloud.zentalia.bugwatch.model.BugWatchUser
import cloud.zentalia.bugwatch.model.Severity
import cloud.zentalia.bugwatch.model.StackFrame
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureTest : BugWatchTestBase() {

    @Test
    fun initializeIsIdempotentAndCloseClearsTheInstance() {
        // With no instance started, capture calls return null instead of an event id.
        assertNull(BugWatch.captureMessage("before start"))
        val first = BugWatch.initialize(app, options())
        // A second initialize with different options returns the first instance unchanged.
        assertSame(first, BugWatch.initialize(app, options(release = "other")))
        assertSame(first, BugWatch.shared)
        BugWatch.close()
        assertNull(BugWatch.shared)
        // After close, capture returns null again, just as before the first start.
        assertNull(BugWatch.captureException(IllegalStateException()))
    }

    @Test
    fun eachCaptureFormQueuesOneEventWithItsFields() {
        val bugWatch = start(options(release = "1.0.0"))
        // captureException returns a non-null id, while the other two forms are nullable, hence
        // the !! on them.
        val ids = listOf(
            bugWatch.captureException(IllegalArgumentException("bad arg")),
            BugWatch.captureMessage("hello", Severity.WARN)!!,
            BugWatch.captureWrapperException(
                type = "TypeError",
                value = "x is undefined",
                frames = listOf(
                    mapOf("filename" to "app.js", "function" to "run", "lineno" to "12", "colno" to 7L, "in_app" to 1),
                    mapOf("filename" to 3, "lineno" to "twelve", "in_app" to "yes"),
                ),
                platform = "javascript",
            )!!,
        )
        val events = delivered()
        // Events are delivered in capture order, and their ids match the ids that capture
        // returned.
        assertEquals(ids, events.map { it.eventId })
        val (exception, message, wrapper) = events
        assertEquals("error", exception.level)
        assertEquals("java.lang.IllegalArgumentException", exception.exception?.type)
        assertEquals("bad arg", exception.exception?.message)
        // The Java stack of the thrown exception includes this test method, so the trace is taken
        // where the exception is made.
        assertTrue(exception.exception!!.stacktrace!!.any { it.function!!.endsWith("eachCaptureFormQueuesOneEventWithItsFields") })
        assertEquals("warn", message.level)
        assertEquals("hello", message.message)
        assertEquals("javascript", wrapper.platform)
        // The first map's "12", 7L and 1 become 12, 7 and true. The second map's numeric filename,
        // "twelve" and "yes" each become null, so that frame is kept with every field empty
        // instead of being dropped.
        assertEquals(
            listOf(StackFrame("app.js", "run", 12, 7, true), StackFrame()),
            wrapper.exception?.stacktrace,
        )
        // Every capture form gets the shared fields: the default environment "production", SDK
        // name and version, an install id, a session id starting "bw_s_", and device facts for the
        // Robolectric package.
        for (event in events) {
            assertEquals("1.0.0", event.release)
            assertEquals("production", event.environment)
            assertEquals("bugwatch-android", event.sdk.name)
            assertEquals("0.1.0", event.sdk.version)
            assertNotNull(event.installId)
            assertTrue(event.sessionId!!.startsWith("bw_s_"))
            assertEquals("org.robolectric.default", event.device?.packageName)
            assertEquals("Android", event.device?.osName)
        }
        // Exception and message events get "android", while the wrapper event keeps the platform
        // it was given.
        assertEquals("android", exception.platform)
    }

    @Test
    fun scopeReachesLaterEventsWithSensitiveKeysScrubbed() {
        start()
        // Keys are compared in lower case with separators removed, so "Api_Key", "Set-Cookie",
        // "access-token" and "PIN" become "apikey", "setcookie", "accesstoken" and "pin". The test
        // expects all four to be filtered under the default options.
        BugWatch.setUser(BugWatchUser(id = "u1", email = "a@b.c", data = mapOf("plan" to "pro", "Api_Key" to "k")))
        BugWatch.setTag("screen", "home")
        BugWatch.setTag("Set-Cookie", "sid=1")
        BugWatch.setContext("cart", "3 items")
        BugWatch.setContext("access-token", "t")
        // A release set after start replaces the configured one on later events.
        BugWatch.setRelease("2.0.0")
        BugWatch.addBreadcrumb(Breadcrumb("ui", message = "tap", data = mapOf("button" to "pay", "PIN" to "1234")))
        BugWatch.captureMessage("with scope")

        val event = delivered().single()
        assertEquals("2.0.0", event.release)
        assertEquals(mapOf("screen" to "home", "Set-Cookie" to "[Filtered]"), event.tags)
        assertEquals(mapOf("cart" to "3 items", "access-token" to "[Filtered]"), event.extra)
        assertEquals("u1", event.user?.id)
        assertEquals(mapOf("plan" to "pro", "Api_Key" to "[Filtered]"), event.user?.data)
        assertEquals(mapOf("button" to "pay", "PIN" to "[Filtered]"), event.breadcrumbs?.single()?.data)
    }

    @Test
    fun onlyTheNewestHundredBreadcrumbsAreKept() {
        start()
        // Of 105 crumbs only the newest 100 are kept, so crumbs 0 to 4 are dropped and the first
        // kept is "crumb 5".
        repeat(105) { BugWatch.addBreadcrumb(Breadcrumb("test", message = "crumb $it")) }
        BugWatch.captureMessage("crumbs")
        val crumbs = delivered().single().breadcrumbs!!
        assertEquals(100, crumbs.size)
        assertEquals("crumb 5", crumbs.first().message)
        assertEquals("crumb 104", crumbs.last().message)
    }

    @Test
    fun sampleRateAndEnabledGateCapture() {
        // With a sampleRate of 0.0 the call still returns an id, but no event reaches the
        // transport.
        start(options().copy(sampleRate = 0.0))
        assertNotNull(BugWatch.captureMessage("sampled out"))
        assertEquals(emptyList<Any>(), delivered())
        BugWatch.close()

        start(options().copy(sampleRate = 1.0))
        repeat(5) { BugWatch.captureMessage("kept $it") }
        assertEquals(5, delivered().size)
        BugWatch.close()

        val handlerBefore = Thread.getDefaultUncaughtExceptionHandler()
        // With enabled off, capture still returns an id, nothing is delivered, and the
        // process-wide uncaught handler is left as it was, even with session tracking requested.
        start(options().copy(enabled = false, autoSessionTracking = true))
        assertNotNull(BugWatch.captureException(RuntimeException("off")))
        assertEquals(emptyList<Any>(), delivered())
        assertSame(handlerBefore, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun debugLinesReachTheDiagnosticHandlerOnlyWhenDebugIsOn() {
        val lines = Collections.synchronizedList(mutableListOf<String>())
        // The handler is set before start so the startup line is also collected.
        BugWatchDiagnosticLog.setHandler { lines += it }
        start()
        BugWatch.captureMessage("quiet")
        BugWatch.close()
        // With debug off, no line reaches the handler across start, capture and close.
        assertEquals(emptyList<String>(), lines)

        start(options().copy(debug = true))
        BugWatch.captureMessage("loud")
        // The captured line names the level in upper case, INFO, because captureMessage without a
        // level is expected to default to info.
        assertTrue(lines.toString(), lines.any { it.startsWith("[BugWatch] started") })
        assertTrue(lines.toString(), lines.any { it.startsWith("[BugWatch] captured INFO event") })
    }
}
