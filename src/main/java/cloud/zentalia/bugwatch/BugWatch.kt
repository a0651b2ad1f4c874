package cloud.zentalia.bugwatch

import android.app.Application
import android.content.Context
import cloud.zentalia.bugwatch.crash.CrashReporter
import cloud.zentalia.bugwatch.crash.NativeContextSidecar
import cloud.zentalia.bugwatch.crash.NativeCrashHandler
import cloud.zentalia.bugwatch.diagnostics.BugWatchDiagnosticLog
import cloud.zentalia.bugwatch.instrumentation.BugWatchOkHttpInterceptor
import cloud.zentalia.bugwatch.instrumentation.LifecycleInstrumentation
import cloud.zentalia.bugwatch.internal.DeliveryWorker
import cloud.zentalia.bugwatch.internal.DeviceContext
import cloud.zentalia.bugwatch.internal.PersistentEventQueue
import cloud.zentalia.bugwatch.internal.Redactor
import cloud.zentalia.bugwatch.internal.SessionTracker
import cloud.zentalia.bugwatch.internal.TokenSigner
import cloud.zentalia.bugwatch.model.Breadcrumb
import cloud.zentalia.bugwatch.model.BugWatchEvent
import cloud.zentalia.bugwatch.model.BugWatchUser
import cloud.zentalia.bugwatch.model.DeviceInfo
import cloud.zentalia.bugwatch.model.NormalizedException
import cloud.zentalia.bugwatch.model.SdkInfo
import cloud.zentalia.bugwatch.model.Severity
import cloud.zentalia.bugwatch.model.StackFrame
import cloud.zentalia.bugwatch.performance.AnrWatchdog
import cloud.zentalia.bugwatch.transport.HttpTransport
import cloud.zentalia.bugwatch.transport.NetworkMonitor
import cloud.zentalia.bugwatch.transport.Transport
import java.io.File
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * BugWatch Android SDK entry point.
 *
 * Captures errors and messages, normalizes them to [BugWatchEvent], persists
 * them on-device, and delivers them in signed batches through [DeliveryWorker].
 */
class BugWatch private constructor(
    private val options: BugWatchOptions,
    private val application: Application,
    transportOverride: Transport? = null,
    /**
     * When true (the default for real use) [start] begins automatic delivery:
     * a connectivity observer, a periodic flush timer, and an initial drain.
     * Internal/test-only seams flip this off to keep delivery strictly explicit.
     */
    private val autoDeliver: Boolean = true,
    /**
     * Test-only seam for ANR detection: replaces [AnrWatchdog]'s default
     * main-thread post. `null` (the default) uses the real provider.
     */
    private val anrPostToMainOverride: ((() -> Unit) -> Unit)? = null,
    private val anrMainStackOverride: (() -> Array<StackTraceElement>)? = null,
    /**
     * Test-only seam for ANR detection: replaces the watchdog's default sleep.
     * `null` uses the default.
     */
    private val anrSleepOverride: ((Long) -> Unit)? = null,
) {
    private val stateDir: File = File(application.filesDir, QUEUE_DIR)
    private val queue: PersistentEventQueue =
        PersistentEventQueue(File(stateDir, QUEUE_FILE), options.maxQueueSize)
    private val redactor: Redactor = Redactor(options.sensitiveFields)
    private val device: DeviceInfo = DeviceContext.collect(application)
    /** Per-install id, attached to events. */
    private val installId: String = DeviceContext.installId(application)
    /** Per-process session id. */
    private val sessionId: String = "bw_s_" + UUID.randomUUID().toString().lowercase()
    /** App package name, passed to the crash reporter and ANR watchdog as the project package. */
    private val appPackage: String? = runCatching { application.packageName }.getOrNull()
    /** Native-crash context sidecar kept in [stateDir]. */
    private val nativeSidecar = NativeContextSidecar(stateDir)
    private val signer = TokenSigner(options.appSecret)
    private val transport: Transport =
        transportOverride ?: HttpTransport(options.endpoint, options.requestTimeoutMs)
    internal val worker = DeliveryWorker(
        signer = signer,
        transport = transport,
        queue = queue,
        projectId = options.projectId,
        environment = options.environment,
        batchSize = options.batchSize,
        retry = options.retry,
        log = { message -> log(message) },
    )
    private val monitor = NetworkMonitor(application)
    /** Background scope for delivery work; cancelled in [closeInstance]. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** ANR watchdog; created in [startAnrWatchdog] when ANR tracking is enabled. */
    internal var anrWatchdog: AnrWatchdog? = null
        private set

    /**
     * Lifecycle auto-breadcrumbs. Built only when
     * [BugWatchOptions.enableAutoBreadcrumbs] is on and the SDK is enabled;
     * crumbs are routed through [addBreadcrumb].
     */
    internal var lifecycleInstrumentation: LifecycleInstrumentation? = null
        private set

    private val lock = Any()
    private var user: BugWatchUser? = null
    private val tags = mutableMapOf<String, String>()
    private val contexts = mutableMapOf<String, String>()
    private var release: String? = options.release
    private val breadcrumbs = mutableListOf<Breadcrumb>()

    /** Fire-and-forget capture of an exception/throwable. Returns the event id. */
    fun captureException(throwable: Throwable): String {
        val exception = NormalizedException(
            type = throwable.javaClass.name,
            message = throwable.message ?: throwable.javaClass.simpleName,
            stacktrace = CrashReporter.normalize(throwable, appPackage, CrashReporter.DEFAULT_MAX_FRAMES).stacktrace,
        )
        return enqueue(level = Severity.ERROR, message = null, exception = exception)
    }

    /**
     * Wrapper entry point for cross-platform error reporters. Accepts a
     * caller-normalized [type]/[value] plus normalized [frames] (maps with the
     * keys `filename`, `function`, `lineno`, `colno`, `in_app`) and an explicit
     * [platform] that is set on the event. The event flows through the normal
     * pipeline (redaction, context, queueing). Returns the event id.
     */
    fun captureWrapperException(
        type: String,
        value: String,
        frames: List<Map<String, Any?>>,
        level: Severity = Severity.ERROR,
        platform: String,
        rawStacktrace: String? = null,
    ): String {
        // Frames are normalized leniently: a missing or ill-typed key becomes null, and it never
        // throws.
        val stackFrames = frames.map { it.toStackFrame() }
        val exception = NormalizedException(
            type = type,
            message = value,
            stacktrace = stackFrames.takeIf { it.isNotEmpty() },
            rawStacktrace = rawStacktrace,
        )
        return enqueue(level = level, message = null, exception = exception, platform = platform)
    }

    /** Fire-and-forget capture of a plain message. */
    fun captureMessage(message: String, level: Severity = Severity.INFO): String =
        enqueue(level = level, message = message, exception = null)

    /** Update (or clear) the user attached to subsequent events. */
    fun setUser(user: BugWatchUser?) {
        synchronized(lock) { this.user = user }
    }

    fun setTag(key: String, value: String) {
        synchronized(lock) { tags[key] = value }
    }

    fun setContext(key: String, value: String) {
        synchronized(lock) { contexts[key] = value }
    }

    fun setRelease(release: String) {
        synchronized(lock) { this.release = release }
    }

    /** Append a breadcrumb; oldest are dropped beyond [MAX_BREADCRUMBS]. */
    fun addBreadcrumb(breadcrumb: Breadcrumb) {
        synchronized(lock) {
            breadcrumbs += breadcrumb
            if (breadcrumbs.size > MAX_BREADCRUMBS) {
                // Removes the oldest entries from the front so the list holds at most
                // MAX_BREADCRUMBS; with 101 entries, one is dropped.
                breadcrumbs.subList(0, breadcrumbs.size - MAX_BREADCRUMBS).clear()
            }
        }
    }

    /** Attempt to deliver queued events now. */
    suspend fun flush() {
        worker.drain()
    }

    /** Blocking variant of [flush]. */
    fun flushBlocking() {
        // Blocks the calling thread until the drain completes, so it should not be called on the
        // main thread.
        runBlocking { worker.drain() }
    }

    private fun start() {
        // Each step is isolated so one failure doesn't stop the others.
        runCatching { processPendingCrash() }
        runCatching { installCrashHandler() }
        runCatching { trackSession() }
        runCatching { startAnrWatchdog() }
        runCatching { startLifecycleInstrumentation() }
        // Only automatic delivery waits on this flag; the earlier steps always run, so crash
        // handlers and sessions are armed in test instances too.
        if (autoDeliver) {
            // Flush whenever connectivity returns, on a periodic timer (when
            // configured), and once now to drain anything already queued.
            monitor.onBecameOnline = { drainAsync() }
            monitor.start()
            startFlushTimer()
            drainAsync()
        }
        log("started (env=${options.environment}, release=${options.release ?: "-"}, session=$sessionId)")
    }

    /** Tear down global observers and cancel background work (test/teardown use). */
    private fun closeInstance() {
        // Each teardown step is isolated so one failure can't stop the others; scope.cancel stops
        // pending drains and the flush timer.
        runCatching { CrashReporter.uninstall() }
        runCatching { nativeSidecar.clear() }
        runCatching { anrWatchdog?.stop() }
        runCatching { lifecycleInstrumentation?.stop() }
        monitor.stop()
        scope.cancel()
        log("closed")
    }

    /**
     * Arm lifecycle auto-breadcrumbs, pushed through [addBreadcrumb]. No-op
     * unless [BugWatchOptions.enableAutoBreadcrumbs] is on and the SDK is enabled.
     */
    private fun startLifecycleInstrumentation() {
        if (!options.enableAutoBreadcrumbs) return
        if (!options.enabled) return
        lifecycleInstrumentation = LifecycleInstrumentation(
            application = application,
            addBreadcrumb = { breadcrumb -> addBreadcrumb(breadcrumb) },
            log = { message -> log(message) },
        ).also { it.start() }
        log("auto-breadcrumbs (lifecycle) armed")
    }

    /**
     * A [BugWatchOkHttpInterceptor] wired into [addBreadcrumb], or `null`
     * when network breadcrumbs are off. Apps add it to their own `OkHttpClient`.
     */
    fun okHttpInterceptor(): BugWatchOkHttpInterceptor? {
        if (!options.enableNetworkBreadcrumbs) return null
        return BugWatchOkHttpInterceptor(
            ingestHost = BugWatchOkHttpInterceptor.hostOf(options.endpoint),
            allowedHosts = options.networkBreadcrumbAllowedHosts,
            deniedHosts = options.networkBreadcrumbDeniedHosts,
            stripQuery = true,
            enabled = { options.enabled && options.enableNetworkBreadcrumbs },
            addBreadcrumb = { breadcrumb -> addBreadcrumb(breadcrumb) },
        )
    }

    /**
     * Construct the ANR watchdog, routing detected ANRs through [enqueueAnrEvent].
     * It is started only when [autoDeliver] is on. Test overrides replace the
     * default post/stack/sleep hooks individually.
     */
    private fun startAnrWatchdog() {
        if (!options.enableAnrTracking) return
        if (!options.enabled) return
        val postToMain: (() -> Unit) -> Unit =
            anrPostToMainOverride ?: AnrWatchdog.defaultPostToMain
        val mainStack: () -> Array<StackTraceElement> =
            anrMainStackOverride ?: AnrWatchdog.defaultMainStackProvider
        val sleep: (Long) -> Unit =
            anrSleepOverride ?: AnrWatchdog.defaultSleep
        anrWatchdog = AnrWatchdog(
            thresholdMs = options.anrThresholdMs.toLong(),
            eventFactory = { info -> buildAnrEvent(info) },
            onAnr = { event -> enqueueAnrEvent(event) },
            postToMain = postToMain,
            mainStackProvider = mainStack,
            sleep = sleep,
            appPackage = appPackage,
            log = { message -> log(message) },
        )
        // The watchdog is always built when enabled, but with autoDeliver off it is not started,
        // so tests drive it manually.
        if (autoDeliver) anrWatchdog?.start()
        log("ANR watchdog armed (threshold=${options.anrThresholdMs}ms, started=$autoDeliver)")
    }

    /**
     * Build an ANR [BugWatchEvent] from a detected sample, carrying this
     * instance's device/install/session context and a snapshot of the current
     * release.
     */
    private fun buildAnrEvent(info: AnrWatchdog.AnrInfo): BugWatchEvent {
        return AnrWatchdog.buildAnrEvent(
            info = info,
            release = synchronized(lock) { release },
            environment = options.environment,
            device = device,
            installId = installId,
            sessionId = sessionId,
            sdkName = SDK_NAME,
            sdkVersion = SDK_VERSION,
        )
    }

    /** Queue-before-send for a detected ANR; deliver async unless suppressed. */
    private fun enqueueAnrEvent(event: BugWatchEvent) {
        // The watchdog may already be running; this re-check keeps a disabled SDK from queueing
        // ANRs.
        if (!options.enabled) return
        queue.enqueue(event)
        log("captured ANR event ${event.eventId} (queued=${queue.count})")
        if (autoDeliver) drainAsync()
    }

    private fun installCrashHandler() {
        if (!options.enabled) return
        CrashReporter.install(
            artifactDir = stateDir,
            appPackage = appPackage,
            snapshotProvider = { crashSnapshot() },
            log = { message -> log(message) },
        )
        // The native layer installs after the JVM handler; its failure is ignored.
        runCatching { installNativeCrashHandler() }
    }

    /**
     * Write this session's context to the native sidecar, then install the
     * native crash handler when its library is available.
     */
    private fun installNativeCrashHandler() {
        // The sidecar is written before the availability check, so it exists even when the native
        // library isn't loaded; it captures the release as it stands now, and a later setRelease
        // is not reflected.
        nativeSidecar.writeContext(
            NativeContextSidecar.Context(
                installId = installId,
                sessionId = sessionId,
                release = synchronized(lock) { release },
                environment = options.environment,
                device = device,
                startedAt = System.currentTimeMillis(),
            ),
        )
        if (!NativeCrashHandler.available) {
            log("native crash handler unavailable (lib not loaded) — JVM path unaffected")
            return
        }
        // The directory must exist before its path is passed to native code, which writes the
        // artifact at crash time without creating directories.
        runCatching { stateDir.mkdirs() }
        val artifactPath = CrashReporter.nativeArtifactFile(stateDir).absolutePath
        // Application install directory, falling back to the native library directory.
        val appLibDir = runCatching {
            File(application.applicationInfo.sourceDir).parent
        }.getOrNull() ?: runCatching { application.applicationInfo.nativeLibraryDir }.getOrNull()
        val installed = NativeCrashHandler.install(
            artifactPath = artifactPath,
            appLibDir = appLibDir,
            stackSize = NATIVE_SIGSTACK_SIZE,
        )
        log("native crash handler ${if (installed) "armed" else "install failed"} (libDir=${appLibDir ?: "-"})")
    }

    /** Redacted snapshot of the current state for the crash handler. */
    private fun crashSnapshot(): CrashReporter.Snapshot {
        val snapshotUser: BugWatchUser?
        val snapshotTags: Map<String, String>?
        val snapshotContexts: Map<String, String>?
        val snapshotRelease: String?
        val snapshotCrumbs: List<Breadcrumb>?
        synchronized(lock) {
            snapshotUser = user
            snapshotTags = if (tags.isEmpty()) null else tags.toMap()
            snapshotContexts = if (contexts.isEmpty()) null else contexts.toMap()
            snapshotRelease = release
            snapshotCrumbs = if (breadcrumbs.isEmpty()) null else breadcrumbs.toList()
        }
        return CrashReporter.Snapshot(
            release = snapshotRelease,
            environment = options.environment,
            installId = installId,
            sessionId = sessionId,
            device = device,
            breadcrumbs = redactor.redact(snapshotCrumbs),
            tags = redactor.redact(snapshotTags),
            user = redactor.redact(snapshotUser),
            extra = redactor.redact(snapshotContexts),
        )
    }

    /**
     * At startup, turn the previous run's pending crash artifacts (native and/or
     * JVM) into fatal events and queue them. The pending files are deleted before
     * queueing; with the SDK disabled they are discarded.
     */
    fun processPendingCrash() {
        // A failed native artifact read is treated as no artifact.
        val nativeArtifact = runCatching { CrashReporter.readPendingNative(stateDir) }.getOrNull()
        val pending = CrashReporter.readPending(stateDir)
        // Only a run that left no artifact at all clears the flag; any artifact, native or JVM,
        // sets it, even when the SDK is disabled and the artifact is discarded.
        if (nativeArtifact == null && pending == null) {
            setCrashedLastRun(false)
            return
        }
        // Consume whichever artifact(s) are present so the next launch can't
        // double-report.
        if (nativeArtifact != null) {
            runCatching { CrashReporter.deletePendingNative(stateDir) }
        }
        if (pending != null) CrashReporter.deletePending(stateDir)
        setCrashedLastRun(true)
        // The flag is recorded before this check, so crashedLastRun() reports a crash even when
        // the SDK is disabled.
        if (!options.enabled) {
            log("pending crash discarded (sdk disabled)")
            return
        }
        // When both artifacts exist the native event is queued first, then the JVM one, so a
        // single launch can enqueue two fatal events.
        if (nativeArtifact != null) {
            // Best-effort read of the context written at install.
            val sidecar = runCatching { nativeSidecar.readContext() }.getOrNull()
            // Breadcrumbs are empty because the native path snapshots nothing at crash time;
            // context comes from the sidecar written at install, or null if it can't be read.
            val event = CrashReporter.buildNativeFatalEvent(
                artifact = nativeArtifact,
                context = sidecar,
                breadcrumbs = emptyList(),
                sdkName = SDK_NAME,
                sdkVersion = SDK_VERSION,
                environmentFallback = options.environment,
            )
            queue.enqueue(event)
            log("pending NATIVE crash enqueued as fatal event ${event.eventId} (sig=${nativeArtifact.signal})")
        }
        if (pending != null) {
            val event = CrashReporter.buildFatalEvent(
                artifact = pending,
                sdkName = SDK_NAME,
                sdkVersion = SDK_VERSION,
                environmentFallback = options.environment,
            )
            queue.enqueue(event)
            log("pending crash from previous run enqueued as fatal event ${event.eventId}")
        }
    }

    /**
     * True when the previous run left a pending crash, as recorded in
     * SharedPreferences by [processPendingCrash].
     */
    fun crashedLastRun(): Boolean = runCatching {
        // Uses the QUEUE_DIR string as the preferences file name; any read failure reads as false.
        application.applicationContext
            .getSharedPreferences(QUEUE_DIR, Context.MODE_PRIVATE)
            .getBoolean(CRASHED_LAST_RUN_KEY, false)
    }.getOrDefault(false)

    private fun setCrashedLastRun(value: Boolean) {
        runCatching {
            application.applicationContext
                .getSharedPreferences(QUEUE_DIR, Context.MODE_PRIVATE)
                .edit().putBoolean(CRASHED_LAST_RUN_KEY, value).apply()
        }
    }

    /**
     * Automatic session tracking keyed by [sessionId], queue-before-send:
     *  1. If a prior session was left pending, finalize and queue it as
     *     `crashed` (previous run crashed) or `exited`.
     *  2. Persist this process's session, then enqueue its `ok` event.
     */
    private fun trackSession() {
        if (!options.autoSessionTracking) return
        if (!options.enabled) return

        // 1. Reconcile any prior session that never closed.
        val prior = SessionTracker.readPending(stateDir)
        if (prior != null) {
            // CRASHED depends on the flag that processPendingCrash set earlier in this same start.
            val status = if (crashedLastRun()) {
                SessionTracker.SessionStatus.CRASHED
            } else {
                SessionTracker.SessionStatus.EXITED
            }
            // The prior session keeps its own release and environment, but it is given the current
            // device and user, because those values were not persisted.
            val event = SessionTracker.buildSessionEvent(
                sessionId = prior.id,
                status = status,
                closeAtMs = System.currentTimeMillis(),
                release = prior.release,
                environment = prior.environment ?: options.environment,
                device = device,
                user = redactor.redact(synchronized(lock) { user }),
                installId = installId,
                sdkName = SDK_NAME,
                sdkVersion = SDK_VERSION,
            )
            // The event is queued before the pending file is deleted, so a crash in between can
            // report the prior session twice, but it is never lost.
            enqueueSessionEvent(event)
            SessionTracker.deletePending(stateDir)
            log("finalized prior session ${prior.id} as ${status.wire}")
        }

        // 2. Persist this process's session, then queue its ok event.
        val nowRelease = synchronized(lock) { release }
        // Persisted before the ok event, so if this process dies the next launch finds this
        // session pending and finalizes it.
        SessionTracker.persist(
            stateDir,
            SessionTracker.PersistedSession(
                id = sessionId,
                startedAtMs = System.currentTimeMillis(),
                release = nowRelease,
                environment = options.environment,
            ),
        )
        val start = SessionTracker.buildSessionEvent(
            sessionId = sessionId,
            status = SessionTracker.SessionStatus.OK,
            closeAtMs = System.currentTimeMillis(),
            release = nowRelease,
            environment = options.environment,
            device = device,
            user = redactor.redact(synchronized(lock) { user }),
            installId = installId,
            sdkName = SDK_NAME,
            sdkVersion = SDK_VERSION,
        )
        enqueueSessionEvent(start)
        log("started session $sessionId (status=ok)")
    }

    private fun enqueueSessionEvent(event: BugWatchEvent) {
        queue.enqueue(event) // queue-before-send (crash-safe)
        if (autoDeliver) drainAsync()
    }

    private fun enqueue(
        level: Severity,
        message: String?,
        exception: NormalizedException?,
        platform: String = "android",
    ): String {
        val eventId = "bw_e_" + UUID.randomUUID().toString().lowercase()
        // A disabled SDK still hands back a fresh id, so callers get a non-null id whether or not
        // anything is queued.
        if (!options.enabled) return eventId

        // Sample once, at the top, before any redaction/assembly/queueing.
        // `sample_rate == 1` is deterministic keep-all (no RNG drawn); `0` drops
        // every capture; a fractional rate draws once per capture so the kept
        // fraction converges on the rate.
        if (options.sampleRate < 1.0 &&
            (options.sampleRate <= 0.0 || Random.nextDouble() >= options.sampleRate)
        ) {
            log("sampled out $level event $eventId")
            // Sampled-out events still return their id, which matches nothing in the queue.
            return eventId
        }

        val snapshotUser: BugWatchUser?
        val snapshotTags: Map<String, String>?
        val snapshotContexts: Map<String, String>?
        val snapshotRelease: String?
        val snapshotCrumbs: List<Breadcrumb>?
        synchronized(lock) {
            snapshotUser = user
            // An empty map or list becomes null rather than an empty collection, so events with no
            // tags or crumbs carry null.
            snapshotTags = if (tags.isEmpty()) null else tags.toMap()
            snapshotContexts = if (contexts.isEmpty()) null else contexts.toMap()
            snapshotRelease = release
            snapshotCrumbs = if (breadcrumbs.isEmpty()) null else breadcrumbs.toList()
        }

        // Redact before queueing so the queued event holds only scrubbed data.
        val redactedTags = redactor.redact(snapshotTags)
        val redactedUser = redactor.redact(snapshotUser)
        val redactedCrumbs = redactor.redact(snapshotCrumbs)

        val event = BugWatchEvent(
            eventId = eventId,
            timestamp = System.currentTimeMillis(),
            level = level.level,
            message = message,
            exception = exception,
            release = snapshotRelease,
            environment = options.environment,
            tags = redactedTags,
            extra = redactor.redact(snapshotContexts),
            user = redactedUser,
            breadcrumbs = redactedCrumbs,
            sdk = SdkInfo(name = SDK_NAME, version = SDK_VERSION),
            // Platform, device snapshot and session/install ids on the root event.
            platform = platform,
            installId = installId,
            sessionId = sessionId,
            device = device,
        )

        // Queue first (crash-safe), then opportunistically deliver.
        queue.enqueue(event)
        log("captured $level event $eventId (queued=${queue.count}, platform=$platform)")
        if (autoDeliver) drainAsync()
        return eventId
    }

    /** Normalize a wrapper frame map into a canonical [StackFrame]. */
    private fun Map<String, Any?>.toStackFrame(): StackFrame = StackFrame(
        filename = this["filename"] as? String,
        function = this["function"] as? String,
        lineno = intOf(this["lineno"]),
        colno = intOf(this["colno"]),
        inApp = boolOf(this["in_app"]),
    )

    /** Lenient int coercion: wrappers send numbers, but tolerate numeric strings. */
    private fun intOf(value: Any?): Int? = when (value) {
        is Int -> value
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    /** Lenient bool coercion (accepts a boolean or a 0/1 number). */
    private fun boolOf(value: Any?): Boolean? = when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        else -> null
    }

    private fun drainAsync() {
        scope.launch { worker.drain() }
    }

    private fun startFlushTimer() {
        val intervalMs = options.flushIntervalMs
        // An interval of zero or less disables the timer; the loop waits first, so the first timed
        // drain comes one interval after start.
        if (intervalMs <= 0) return
        // Cancelling the scope in closeInstance cancels delay and ends the loop.
        scope.launch { runFlushTimer(intervalMs.toLong(), this@BugWatch) }
    }

    /** Debug diagnostics via [BugWatchDiagnosticLog]; silent unless [BugWatchOptions.debug] is on. */
    private fun log(message: String) {
        if (!options.debug) return
        BugWatchDiagnosticLog.emit("[BugWatch] $message")
    }

    companion object {
        const val SDK_NAME = "bugwatch-android"
        const val SDK_VERSION = "0.1.0"
        private const val MAX_BREADCRUMBS = 100
        private const val QUEUE_DIR = "cloud.zentalia.bugwatch"
        private const val QUEUE_FILE = "pending-events.ndjson"
        /** Signal stack size (bytes) passed to the native crash handler. */
        private const val NATIVE_SIGSTACK_SIZE = 131072L
        /** SharedPreferences flag: did the previous run crash? */
        private const val CRASHED_LAST_RUN_KEY = "bw_crashed_last_run"

        @Volatile
        private var instance: BugWatch? = null
        private val startLock = Any()

        /** The active instance, or null before initialize(). */
        @JvmStatic
        val shared: BugWatch? get() = instance

        /**
         * Initialize the SDK exactly once per process; idempotent. Returns the
         * existing instance if already initialized.
         */
        @JvmStatic
        fun initialize(application: Application, options: BugWatchOptions): BugWatch {
            // Lock-free fast path through the @Volatile read; the second check inside the lock
            // stops two threads from both constructing an instance.
            instance?.let { return it }
            synchronized(startLock) {
                instance?.let { return it }
                // Real usage: automatic delivery (connectivity/periodic/initial).
                return BugWatch(options, application)
                    .also {
                        // The instance is published before start(), so re-entrant calls during
                        // start see it instead of building a second one.
                        instance = it
                        it.start()
                    }
            }
        }

        /** Tear down the singleton (test/teardown use). */
        @JvmStatic
        fun close() {
            // Serialized with initialize, so a close can't interleave with a construction.
            synchronized(startLock) {
                instance?.closeInstance()
                instance = null
            }
        }

        /** Internal: overridable transport + always-explicit delivery for tests. */
        internal fun initializeForTest(
            application: Application,
            options: BugWatchOptions,
            transport: Transport,
        ): BugWatch {
            instance?.let { return it }
            synchronized(startLock) {
                instance?.let { return it }
                return BugWatch(
                    options = options,
                    application = application,
                    transportOverride = transport,
                    autoDeliver = false,
                ).also {
                    instance = it
                    it.start()
                }
            }
        }

        /**
         * Internal: builds the singleton like [initializeForTest] but overrides
         * the ANR watchdog's post/stack/sleep hooks.
         */
        internal fun initializeForAnrTest(
            application: Application,
            options: BugWatchOptions,
            transport: Transport,
            postToMain: (() -> Unit) -> Unit,
            mainStack: () -> Array<StackTraceElement>,
            sleep: (Long) -> Unit = {},
        ): BugWatch {
            instance?.let { return it }
            synchronized(startLock) {
                instance?.let { return it }
                return BugWatch(
                    options = options,
                    application = application,
                    transportOverride = transport,
                    autoDeliver = false,
                    anrPostToMainOverride = postToMain,
                    anrMainStackOverride = mainStack,
                    anrSleepOverride = sleep,
                ).also {
                    instance = it
                    it.start()
                }
            }
        }

        /** Capture an exception; no-op (returns null) if not initialized. */
        fun captureException(throwable: Throwable): String? =
            instance?.captureException(throwable)

        /**
         * Wrapper entry point: capture a caller-normalized exception with
         * canonical frames and an explicit platform. No-op (returns null) if not
         * initialized. See [BugWatch.captureWrapperException].
         */
        fun captureWrapperException(
            type: String,
            value: String,
            frames: List<Map<String, Any?>>,
            level: Severity = Severity.ERROR,
            platform: String,
            rawStacktrace: String? = null,
        ): String? = instance?.captureWrapperException(type, value, frames, level, platform, rawStacktrace)

        /** Capture a message; no-op (returns null) if not initialized. */
        fun captureMessage(message: String, level: Severity = Severity.INFO): String? =
            instance?.captureMessage(message, level)

        fun setUser(user: BugWatchUser?) {
            instance?.setUser(user)
        }

        fun setTag(key: String, value: String) {
            instance?.setTag(key, value)
        }

        fun setContext(key: String, value: String) {
            instance?.setContext(key, value)
        }

        fun setRelease(release: String) {
            instance?.setRelease(release)
        }

        fun addBreadcrumb(breadcrumb: Breadcrumb) {
            instance?.addBreadcrumb(breadcrumb)
        }

        /** Network breadcrumb interceptor; null when not initialized or disabled. */
        fun okHttpInterceptor(): BugWatchOkHttpInterceptor? = instance?.okHttpInterceptor()

        /** True when the previous run crashed; false if not initialized. */
        fun crashedLastRun(): Boolean = instance?.crashedLastRun() ?: false

        suspend fun flush() {
            instance?.flush()
        }

        fun flushBlocking() {
            instance?.flushBlocking()
        }
    }
}
