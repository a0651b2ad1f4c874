package cloud.zentalia.bugwatch.performance

import android.os.Handler
import android.os.Looper
import cloud.zentalia.bugwatch.model.BugWatchEvent
import cloud.zentalia.bugwatch.model.DeviceInfo
import cloud.zentalia.bugwatch.model.NormalizedException
import cloud.zentalia.bugwatch.model.SdkInfo
import cloud.zentalia.bugwatch.model.Severity
import cloud.zentalia.bugwatch.model.StackFrame
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * BugWatch — ANR detection.
 *
 * A watchdog thread periodically posts a no-op tick to the main `Looper` and waits up to
 * [thresholdMs] for it to be processed. If the tick has not been consumed before the deadline,
 * the main thread is considered blocked (ANR). This detection strategy doesn't depend on any
 * native code.
 *
 * [start] / [stop] are a thin wrapper over this class. All actual detection state machine
 * lives in [tick].
 *
 * All side effects (the actual `Handler.post`, `Looper.getMainLooper()`, `Thread.sleep`) are
 * injectable, so the detector can be driven synchronously.
 */
class AnrWatchdog(
  thresholdMs: Long,
  private val eventFactory: (AnrInfo) -> BugWatchEvent,
  private val onAnr: (BugWatchEvent) -> Unit,
  private val postToMain: (() -> Unit) -> Unit = defaultPostToMain,
  private val mainStackProvider: () -> Array<StackTraceElement> = defaultMainStackProvider,
  private val sleep: (Long) -> Unit = defaultSleep,
  private val appPackage: String? = null,
  private val log: (String) -> Unit = {},
) {
  data class AnrInfo(
    val durationMs: Long,
    val exception: NormalizedException,
  )

  // Values below the floor are raised, e.g. 200 becomes 1000, so the watchdog never probes faster
  // than once per second.
  private val thresholdMs: Long = thresholdMs.coerceAtLeast(MIN_THRESHOLD_MS)

  private val completed = AtomicLong(0L)
  private val reported = AtomicBoolean(false)

  @Volatile
  private var running = false
  private var thread: Thread? = null

  @Synchronized
  fun start() {
    if (running) return
    running = true
    // Each start re-arms reporting so a stall left flagged by a previous run is reported again.
    reported.set(false)
    val t = Thread({ loop() }, "BugWatch-ANR")
    // Daemon so the watchdog never keeps the process alive on its own.
    t.isDaemon = true
    runCatching { t.priority = Thread.MIN_PRIORITY }
    thread = t
    runCatching { t.start() }
    log("ANR watchdog started (threshold=${thresholdMs}ms)")
  }

  @Synchronized
  fun stop() {
    if (!running) return
    running = false
    runCatching { thread?.interrupt() }
    thread = null
    log("ANR watchdog stopped")
  }

  /**
   * One probe iteration. Posts a tick to the main thread via [postToMain], sleeps up to
   * [thresholdMs] (via [sleep]), and triggers an ANR report if the tick was not processed
   * before the deadline.
   */
  internal fun tick() {
    val before = completed.get()
    runCatching { postToMain { completed.incrementAndGet() } }
    // An interrupted sleep returns early and the check below still runs, so stop() can cause at
    // most one extra evaluation of the current tick.
    runCatching { sleep(thresholdMs) }
    // A tick still queued behind a blocked main thread increments later, so the next probe after
    // recovery sees progress and re-arms reporting.
    val advanced = completed.get() != before
    if (advanced) {
      reported.set(false)
      return
    }
    // Only one event per stall: further ticks while the main thread stays blocked find reported
    // already true and emit nothing until a tick is processed.
    if (reported.compareAndSet(false, true)) {
      emitAnr()
    }
  }

  private fun loop() {
    while (running) {
      runCatching { tick() }.onFailure {
        // An interrupt from stop() ends the loop; any other failure while running just starts the
        // next probe.
        if (!running) return
      }
    }
  }

  private fun emitAnr() {
    // Failures in stack capture, the factory or the callback are swallowed so the probe loop keeps
    // running.
    runCatching {
      val frames = mainStackFrames()
      val exception = NormalizedException(
        type = ANR_TYPE,
        message = "Application not responding for ≥${thresholdMs}ms",
        stacktrace = frames.ifEmpty { null },
      )
      // The duration is the threshold, not the measured stall, since only crossing the deadline is
      // observed.
      val event = eventFactory(AnrInfo(durationMs = thresholdMs, exception = exception))
      onAnr(event)
      log("ANR detected (>=${thresholdMs}ms); emitted event ${event.eventId}")
    }
  }

  private fun mainStackFrames(): List<StackFrame> {
    val stack = runCatching { mainStackProvider() }.getOrDefault(emptyArray())
    // Capped at MAX_FRAMES frames to bound event size for deep main-thread stacks.
    return stack.take(MAX_FRAMES).map { frameOf(it, appPackage) }
  }

  companion object {
    /** The synthetic [NormalizedException.type] used for ANR events. */
    const val ANR_TYPE: String = "ANR"

    /** Tag key carrying the ANR duration (ms) on the emitted event. */
    const val DURATION_TAG: String = "anr.duration_ms"

    /** Hard floor for the watchdog deadline — not configurable by callers. */
    const val MIN_THRESHOLD_MS: Long = 1_000L

    private const val MAX_FRAMES = 200

    // ---- Default (production) side-effect implementations -----------------------------

    val defaultPostToMain: (() -> Unit) -> Unit = { block ->
      runCatching { Handler(Looper.getMainLooper()).post(block) }
    }

    val defaultMainStackProvider: () -> Array<StackTraceElement> = {
      runCatching { Looper.getMainLooper().thread.stackTrace }.getOrDefault(emptyArray())
    }

    val defaultSleep: (Long) -> Unit = { ms -> Thread.sleep(ms) }

    // Pure mapping from a stack element to a frame; every accessor is guarded.
    private fun frameOf(el: StackTraceElement, appPackage: String?): StackFrame {
      val cls: String? = runCatching { el.className }.getOrNull()
      val method: String? = runCatching { el.methodName }.getOrNull()
      // Falls back to the method alone, then the class alone, and is null when both are
      // unavailable.
      val fn = when {
        cls != null && method != null -> "$cls.$method"
        method != null -> method
        else -> cls
      }
      // Non-positive line numbers (unknown or native) become null.
      val line = runCatching { el.lineNumber }.getOrNull()?.takeIf { it > 0 }
      // inApp stays null when no package is set or it is empty; otherwise true only for classes
      // under that prefix.
      val inApp = appPackage?.takeIf { it.isNotEmpty() }?.let { cls?.startsWith(it) == true }
      val file = runCatching { el.fileName }.getOrNull()
      return StackFrame(filename = file, function = fn, lineno = line, inApp = inApp)
    }

    // ---- Event construction (pure) ------------------------------------------------------

    /**
     * Builds a [BugWatchEvent] for a detected ANR. Pure; every dependency is passed in.
     */
    fun buildAnrEvent(
      info: AnrInfo,
      release: String?,
      environment: String?,
      device: DeviceInfo?,
      installId: String?,
      sessionId: String?,
      sdkName: String,
      sdkVersion: String,
      extraTags: Map<String, String>? = null,
    ): BugWatchEvent {
      val tags = mutableMapOf<String, String>()
      // The duration tag is written after the extra tags so a caller-supplied key of the same name
      // is overwritten.
      extraTags?.let { tags.putAll(it) }
      tags[DURATION_TAG] = info.durationMs.toString()
      return BugWatchEvent(
        eventId = "bw_e_" + UUID.randomUUID().toString().lowercase(),
        timestamp = System.currentTimeMillis(),
        level = Severity.ERROR.level,
        message = null,
        exception = info.exception,
        release = release,
        environment = environment,
        tags = tags,
        extra = null,
        user = null,
        sdk = SdkInfo(name = sdkName, version = sdkVersion),
        platform = "android",
        installId = installId,
        sessionId = sessionId,
        device = device,
      )
    }
  }
}
