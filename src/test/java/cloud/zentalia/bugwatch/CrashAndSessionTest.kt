/*
 * Tests crash capture across a simulated restart, and session status events across several
 * launches. A crash is thrown on a background thread; the SDK's handler is expected to write
 * last-crash.json in the state folder and pass the throwable on to the handler that was installed
 * earlier. relaunch closes BugWatch and starts it again, so the next start turns the saved
 * artifact or pending session into events. One test calls CrashReporter directly to check the size
 * fallback for artifacts and that bad files read as absent.
 */
package cloud.zentalia.bugwatch

import cloud.zentalia.bugwatch.crash.CrashReporter
import cloud.zentalia.bugwatch.model.Breadcrumb
import cloud.zentalia.bugwatch.model.BugWatchEvent
import cloud.zentalia.bugwatch.model.BugWatchUser
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashAndSessionTest : BugWatchTestBase() {
    private val originalHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val seenByEarlierHandler = mutableListOf<Throwable>()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(originalHandler)

    private fun crashOnAThread(message: String) {
        // join waits until the thread has died, so the uncaught handler has finished before the
        // assertions run.
        Thread { throw IllegalStateException(message) }.apply { start(); join() }
    }

    /**
     * close followed by start stands in for an app restart; delivered then returns whatever the
     * new start sent.
     */
    private fun relaunch(options: BugWatchOptions): List<BugWatchEvent> {
        BugWatch.close()
        start(options)
        return delivered()
    }

    @Test
    fun anUncaughtExceptionBecomesAFatalEventOnTheNextLaunch() {
        // Installed before start so that the SDK has an earlier handler to pass the crash to; the
        // list shows that it did.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seenByEarlierHandler += e }
        val options = options(release = "3.1.0")
        start(options)
        BugWatch.setUser(BugWatchUser(id = "u7", data = mapOf("password" to "hunter2")))
        BugWatch.setTag("flow", "checkout")
        BugWatch.setContext("cart", "3 items")
        BugWatch.addBreadcrumb(Breadcrumb("ui", message = "pay tapped"))
        BugWatch.captureMessage("before the crash")
        // A normal event is delivered first to learn the install id, which the fatal event must
        // carry as well.
        val installId = delivered().single().installId
        assertFalse(BugWatch.crashedLastRun())

        crashOnAThread("boom")
        // The artifact is written during the crash itself, before any relaunch.
        assertTrue(File(stateDir, "last-crash.json").length() > 0)
        assertEquals("boom", seenByEarlierHandler.single().message)

        val fatal = relaunch(options).single()
        // crashedLastRun turns true only on the launch that found an artifact.
        assertTrue(BugWatch.crashedLastRun())
        assertEquals("fatal", fatal.level)
        assertEquals("uncaught", fatal.tags?.get("crash.type"))
        assertEquals("checkout", fatal.tags?.get("flow"))
        assertEquals(mapOf("cart" to "3 items"), fatal.extra)
        assertEquals("java.lang.IllegalStateException", fatal.exception?.type)
        assertEquals("boom", fatal.exception?.message)
        assertTrue(fatal.exception!!.stacktrace!!.any { it.function!!.contains("crashOnAThread") })
        assertEquals("pay tapped", fatal.breadcrumbs?.single()?.message)
        // User data stored in the artifact is filtered in the same way as on live events.
        assertEquals(mapOf("password" to "[Filtered]"), fatal.user?.data)
        assertEquals("3.1.0", fatal.release)
        assertEquals(installId, fatal.installId)
        assertNotNull(fatal.device?.model)

        // The artifact is consumed once: a second relaunch delivers nothing and crashedLastRun
        // goes back to false.
        assertEquals(emptyList<BugWatchEvent>(), relaunch(options))
        assertFalse(BugWatch.crashedLastRun())
    }

    @Test
    fun sessionsOpenOkAndClosePriorOnesAsExitedOrCrashed() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seenByEarlierHandler += e }
        // With sessions on, start alone delivers one info-level event tagged "ok".
        start(options(release = "1.0", sessions = true))
        val first = delivered().single()
        assertEquals("ok", first.tags?.get("session.status"))
        assertEquals("info", first.level)

        val second = relaunch(options(release = "1.1", sessions = true))
        // The relaunch first closes the earlier session as "exited", with that session's id and
        // its release 1.0. It then opens a new "ok" session under 1.1 with the same install id.
        assertEquals(listOf("exited", "ok"), second.map { it.tags?.get("session.status") })
        assertEquals(first.sessionId, second[0].sessionId)
        assertEquals("1.0", second[0].release)
        assertEquals("1.1", second[1].release)
        assertEquals(first.installId, second[1].installId)

        crashOnAThread("session crash")
        // single with a filter is used because this relaunch also delivers the fatal crash event
        // and a new "ok" session; the crashed one keeps the release of the launch that crashed.
        val third = relaunch(options(release = "1.2", sessions = true))
        val crashed = third.single { it.tags?.get("session.status") == "crashed" }
        assertEquals(second[1].sessionId, crashed.sessionId)
        assertEquals("1.1", crashed.release)
    }

    @Test
    fun artifactRulesFallBackToMinimalAndReadBadFilesAsNone() {
        val dir = File(app.filesDir, "artifacts")
        // With 50 breadcrumbs of 100 characters, 60 frames and the arguments 200 and 5_000, the
        // test expects the minimal form. The message and session id are kept, the stack is cut to
        // 50 frames, and breadcrumbs, tags and user are dropped.
        val snapshot = CrashReporter.Snapshot(
            release = "r", environment = "e", installId = "i", sessionId = "s", device = null,
            breadcrumbs = List(50) { Breadcrumb("ui", message = "x".repeat(100)) },
            tags = mapOf("t" to "v"), user = BugWatchUser(id = "u"),
        )
        val error = RuntimeException("big").apply { stackTrace = Array(60) { StackTraceElement("C", "m", "F.kt", it + 1) } }
        CrashReporter.writeArtifact(dir, error, Thread.currentThread(), "cloud.zentalia", snapshot, 200, 5_000)
        val minimal = CrashReporter.readPending(dir)!!
        assertEquals("big", minimal.exception.message)
        assertEquals(50, minimal.exception.stacktrace!!.size)
        assertNull(minimal.breadcrumbs)
        assertNull(minimal.tags)
        assertNull(minimal.user)
        assertEquals("s", minimal.sessionId)

        val file = CrashReporter.artifactFile(dir)
        // An empty file, malformed JSON and a well-formed object with schema 2 each read as null
        // rather than throwing.
        for (bad in listOf("", "{not json", """{"schema":2,"time":1,"exception":{"type":"T","message":"m"}}""")) {
            file.writeText(bad)
            assertNull(bad, CrashReporter.readPending(dir))
        }
        CrashReporter.deletePending(dir)
        assertFalse(file.exists())
    }
}
