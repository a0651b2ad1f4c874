/*
 * Shared test fixtures: a Transport that records request bodies, an NDJSON decoder, and a base
 * class that builds options, starts BugWatch with the recording transport and closes it after each
 * test. delivered() pairs a blocking flush with clearing the recorded bodies, so each call returns
 * only events sent since the previous call.
 */
package cloud.zentalia.bugwatch

import android.app.Application
import cloud.zentalia.bugwatch.diagnostics.BugWatchDiagnosticLog
import cloud.zentalia.bugwatch.internal.bugWatchJson
import cloud.zentalia.bugwatch.model.BugWatchEvent
import cloud.zentalia.bugwatch.transport.Transport
import cloud.zentalia.bugwatch.transport.TransportResult
import java.io.File
import java.util.Collections
import org.junit.After
import org.robolectric.RuntimeEnvironment

/** Keeps every batch it is sent and answers with [result]. */
class RecordingTransport(var result: TransportResult = TransportResult.SUCCESS) : Transport {
    val bodies: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun send(ndjsonBody: ByteArray, token: String): TransportResult {
        bodies += String(ndjsonBody, Charsets.UTF_8)
        return result
    }

    /**
     * The list is copied before decoding, so concurrent appends do not disturb the iteration.
     */
    fun events(): List<BugWatchEvent> = bodies.toList().flatMap(::decodeEvents)
}

/**
 * Blank lines are skipped, so a trailing newline adds no event; a line that fails to decode throws
 * and fails the test.
 */
fun decodeEvents(ndjson: String): List<BugWatchEvent> =
    ndjson.lines().filter { it.isNotBlank() }.map { bugWatchJson.decodeFromString(BugWatchEvent.serializer(), it) }

/** Starts BugWatch as the tests' app would, and tears it down after each test. */
abstract class BugWatchTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The SDK's state folder, which tests inspect for the crash artifact.
     */
    val stateDir: File get() = File(app.filesDir, "cloud.zentalia.bugwatch")
    /**
     * JUnit makes a new test instance for each method, so recordings never carry over between
     * tests.
     */
    val transport = RecordingTransport()

    /**
     * ANR tracking and automatic breadcrumbs are off so that only explicit calls produce data;
     * sessions are off by default, so start sends no session event.
     */
    fun options(
        endpoint: String = BugWatchOptions.DEFAULT_ENDPOINT,
        release: String? = null,
        sessions: Boolean = false,
    ) = BugWatchOptions(
        projectId = "proj-1",
        appSecret = "s3cret",
        endpoint = endpoint,
        release = release,
        autoSessionTracking = sessions,
        enableAnrTracking = false,
        enableAutoBreadcrumbs = false,
    )

    fun start(options: BugWatchOptions = options()): BugWatch =
        BugWatch.initializeForTest(app, options, transport)

    /** Flushes the running instance and returns what it delivered since the last call. */
    fun delivered(): List<BugWatchEvent> {
        BugWatch.flushBlocking()
        return transport.events().also { transport.bodies.clear() }
    }

    @After
    fun closeBugWatch() {
        BugWatch.close()
        // Clears the diagnostic handler so that a handler from one test does not receive another
        // test's lines.
        BugWatchDiagnosticLog.setHandler(null)
    }
}
