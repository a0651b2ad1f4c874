/*
 * Captures fatal crashes so they can be turned into events on the next launch. For JVM crashes,
 * install swaps in a default uncaught-exception handler. That handler normalizes the throwable and
 * merges it with a Snapshot pulled at crash time. It writes the result as JSON via a tmp file and
 * rename, falling back to a reduced artifact when over the byte cap, and then chains to the
 * handler that was installed before. Native crashes arrive as a line-based text artifact that
 * parseNative turns into NativeArtifact records, the same format writeSyntheticNativeArtifact
 * produces. On the next launch callers read each pending artifact, build a fatal BugWatchEvent
 * from it with the matching builder, and delete the files.
 */
package cloud.zentalia.bugwatch.crash

import cloud.zentalia.bugwatch.internal.bugWatchJson
import cloud.zentalia.bugwatch.model.BinaryImage
import cloud.zentalia.bugwatch.model.Breadcrumb
import cloud.zentalia.bugwatch.model.BugWatchEvent
import cloud.zentalia.bugwatch.model.BugWatchUser
import cloud.zentalia.bugwatch.model.CrashArtifact
import cloud.zentalia.bugwatch.model.DeviceInfo
import cloud.zentalia.bugwatch.model.NativeFrame
import cloud.zentalia.bugwatch.model.NormalizedException
import cloud.zentalia.bugwatch.model.SdkInfo
import cloud.zentalia.bugwatch.model.Severity
import cloud.zentalia.bugwatch.model.StackFrame
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * Crash reporter: on a JVM uncaught exception, writes a small JSON artifact and then hands the crash
 * to the previously installed handler. Pending JVM and native artifacts are read back and turned into
 * fatal events on the next launch.
 */
class CrashReporter private constructor() {
    /**
     * Set inside install while installLock is held, and read by uninstall to restore the earlier
     * default. Volatile makes the value visible across threads. It stays null when no default
     * handler existed before install.
     */
    @Volatile
    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Context pulled from snapshotProvider at the moment of the crash. writeArtifact copies each
     * field into the artifact and turns empty lists and maps into null, so they serialize as
     * absent.
     */
    data class Snapshot(
        val release: String?,
        val environment: String?,
        val installId: String?,
        val sessionId: String?,
        val device: DeviceInfo?,
        val breadcrumbs: List<Breadcrumb>?,
        val tags: Map<String, String>?,
        val user: BugWatchUser?,
        val extra: Map<String, String>? = null,
    )

    /**
     * One parsed frame line: the program counter and the index of its owning image. The index is
     * -1 when the line had no parsable index.
     */
    data class NativeFrameRecord(val pc: Long, val imageIndex: Int)
    /**
     * One parsed image line. base and size fall back to 0 when their hex does not parse, and
     * buildIdHex is lowercased with any 0x prefix removed.
     */
    data class NativeImageRecord(
        val index: Int,
        val base: Long,
        val size: Long,
        val buildIdHex: String,
        val arch: String,
        val name: String,
        val inApp: Boolean,
    )

    /**
     * Result of parseNative. signal and time stay 0 when their header keys are missing or
     * unparsable.
     */
    data class NativeArtifact(
        val signal: Int,
        val time: Long,
        val frames: List<NativeFrameRecord>,
        val images: List<NativeImageRecord>,
    )

    /** Input to [CrashReporter.writeSyntheticNativeArtifact]. */
    data class SyntheticNativeImage(
        val base: Long,
        val size: Long,
        val buildIdHex: String,
        val arch: String,
        val name: String,
    )

    companion object {
        /**
         * The tmp sibling of this file is this name plus ".tmp"; atomicWrite writes it and
         * deletePending removes it.
         */
        const val ARTIFACT_FILE = "last-crash.json"
        const val NATIVE_ARTIFACT_FILE = "last-native-crash.json"

        /** Exact first native-artifact line, used as a version gate. */
        const val NATIVE_MARKER = "BUGWATCH-NATIVE-CRASH-V1"
        /**
         * Default cap on Java frames kept per exception. normalize raises any value below 1 to 1.
         */
        const val DEFAULT_MAX_FRAMES = 200
        /**
         * Messages longer than this are cut to exactly this many characters, including fallback
         * messages.
         */
        const val DEFAULT_MAX_MESSAGE_CHARS = 4096
        /**
         * Default JSON size cap of 262,144 bytes (256 KiB). Above it, writeArtifact hands over to
         * writeMinimal.
         */
        const val DEFAULT_MAX_ARTIFACT_BYTES = 262_144

        /**
         * Values of the crash.type tag, which tell events from the two fatal builders apart.
         */
        const val CRASH_TYPE_UNCAUGHT = "uncaught"
        const val CRASH_TYPE_NATIVE = "native"

        /**
         * Non-null between a successful install and uninstall. Volatile so the unlocked fast-path
         * read in install sees a completed write.
         */
        @Volatile
        private var installed: CrashReporter? = null
        /**
         * Guards installed and the handler swap, so concurrent install and uninstall calls cannot
         * interleave.
         */
        private val installLock = Any()

        /**
         * Install the JVM uncaught handler. Idempotent (first caller wins).
         * Never throws; logs via [log] when installed. Returns the installed instance (or the
         * previously installed one on re-entry).
         */
        @JvmStatic
        @Suppress("TooGenericExceptionCaught")
        fun install(
            artifactDir: File,
            appPackage: String?,
            snapshotProvider: () -> Snapshot,
            maxArtifactBytes: Int = DEFAULT_MAX_ARTIFACT_BYTES,
            maxFrames: Int = DEFAULT_MAX_FRAMES,
            log: (String) -> Unit = {},
        ): CrashReporter {
            // Lock-free fast path; the check is repeated under the lock below.
            installed?.let { return it }
            return synchronized(installLock) {
                // Re-check under the lock, because another thread may have installed between the
                // fast path and here.
                installed?.let { return@synchronized it }
                val reporter = CrashReporter()
                try {
                    // Captured before replacing it, so the new handler can chain to it and
                    // uninstall can restore it.
                    val previous = Thread.getDefaultUncaughtExceptionHandler()
                    reporter.previousHandler = previous
                    // The lambda closes over this call's arguments. A later install with different
                    // arguments has no effect until uninstall.
                    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                        try {
                            // snapshotProvider runs on the crashing thread. If it throws, the
                            // catch below swallows it and no artifact is written, but the previous
                            // handler is still called.
                            writeArtifact(
                                artifactDir = artifactDir,
                                throwable = throwable,
                                thread = thread,
                                appPackage = appPackage,
                                snapshot = snapshotProvider(),
                                maxFrames = maxFrames,
                                maxArtifactBytes = maxArtifactBytes,
                            )
                            // writeArtifact swallows its own I/O failures, so reaching this line
                            // does not prove a file was written.
                            log("crash captured: ${throwable.javaClass.name}")
                        } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                            // never propagate from the crash path
                        }
                        // Runs whether or not writing succeeded, so whatever the earlier handler
                        // does still happens after capture. A null previous handler is skipped.
                        try {
                            previous?.uncaughtException(thread, throwable)
                        } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                            // previous handler failure must not mask the original crash
                        }
                    }
                    log("crash handler installed (appPackage=${appPackage ?: "-"})")
                } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                    // never throw from install
                }
                // Assigned even when handler setup threw, so install will not be retried until
                // uninstall clears it.
                installed = reporter
                reporter
            }
        }

        /** Restore the previous default handler and clear the installed instance. */
        @JvmStatic
        fun uninstall() {
            // Held so uninstall cannot race an install in progress.
            synchronized(installLock) {
                installed?.let { reporter ->
                    try {
                        // Restores the default captured at install time, which may be null. Any
                        // handler set as default after install is replaced too.
                        Thread.setDefaultUncaughtExceptionHandler(reporter.previousHandler)
                    } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                    }
                }
                // Cleared even if the restore threw, so a fresh install is possible.
                installed = null
            }
        }

        /**
         * Reader, writer and deleter all build the path here, so they always agree on it.
         */
        @JvmStatic
        fun artifactFile(artifactDir: File): File = File(artifactDir, ARTIFACT_FILE)

        /**
         * Run-time (next launch): read the pending crash artifact, or null when absent / corrupt /
         * future schema.
         */
        @JvmStatic
        @Suppress("ReturnCount", "TooGenericExceptionCaught", "SwallowedException")
        fun readPending(artifactDir: File): CrashArtifact? {
            val file = artifactFile(artifactDir)
            return try {
                // A missing or zero-length file returns null without decoding. A truncated or
                // malformed file makes decode throw, which the catch maps to null.
                if (!file.exists() || file.length() == 0L) return null
                val text = file.readText(Charsets.UTF_8)
                val artifact = bugWatchJson.decodeFromString(CrashArtifact.serializer(), text)
                // Any schema number above 1 is treated as unknown and yields null instead of a
                // partially understood artifact.
                if (artifact.schema > 1) null else artifact
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                null
            }
        }

        /** Run-time (next launch): delete the artifact and the tmp file. */
        @JvmStatic
        fun deletePending(artifactDir: File) {
            // Also removes a tmp left behind by an interrupted atomicWrite. delete returning false
            // for a missing file is ignored.
            try {
                artifactFile(artifactDir).delete()
                File(artifactDir, "last-crash.json.tmp").delete()
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
            }
        }

        /**
         * Run-time (next launch): assemble the synthetic `fatal` [BugWatchEvent] from the artifact.
         * Env falls back to [environmentFallback].
         */
        @JvmStatic
        fun buildFatalEvent(
            artifact: CrashArtifact,
            sdkName: String,
            sdkVersion: String,
            environmentFallback: String?,
        ): BugWatchEvent {
            // Artifact tags go in first, so crash.type overwrites any user tag with the same key.
            val tags = buildMap {
                artifact.tags?.let { putAll(it) }
                put("crash.type", CRASH_TYPE_UNCAUGHT)
            }
            // The event id is a fresh random UUID, so reading the same artifact twice yields two
            // different ids. The timestamp is the crash time in milliseconds, not the build time.
            return BugWatchEvent(
                eventId = "bw_e_" + UUID.randomUUID().toString().lowercase(Locale.ROOT),
                timestamp = artifact.time,
                platform = "android",
                level = Severity.FATAL.level,
                exception = artifact.exception,
                release = artifact.release,
                environment = artifact.environment ?: environmentFallback,
                tags = tags,
                extra = artifact.extra,
                user = artifact.user,
                breadcrumbs = artifact.breadcrumbs,
                sdk = SdkInfo(name = sdkName, version = sdkVersion),
                installId = artifact.installId,
                sessionId = artifact.sessionId,
                device = artifact.device,
            )
        }

        @Suppress("TooGenericExceptionCaught", "SwallowedException")
        internal fun writeArtifact(
            artifactDir: File,
            throwable: Throwable,
            thread: Thread,
            appPackage: String?,
            snapshot: Snapshot,
            maxFrames: Int,
            maxArtifactBytes: Int,
        ) {
            val exception = normalize(throwable, appPackage, maxFrames)
            // Epoch milliseconds; buildFatalEvent passes this value unchanged as the event
            // timestamp.
            val time = System.currentTimeMillis()
            // Any throwable from reading the name only leaves the thread field null; it does not
            // abort the write.
            val threadName = try {
                thread.name
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                null
            }
            // Empty breadcrumb, tag and extra collections become null, so the JSON matches a
            // snapshot that had none.
            val artifact = CrashArtifact(
                time = time,
                exception = exception,
                thread = threadName,
                release = snapshot.release,
                environment = snapshot.environment,
                installId = snapshot.installId,
                sessionId = snapshot.sessionId,
                device = snapshot.device,
                breadcrumbs = snapshot.breadcrumbs?.takeIf { it.isNotEmpty() },
                tags = snapshot.tags?.takeIf { it.isNotEmpty() },
                extra = snapshot.extra?.takeIf { it.isNotEmpty() },
                user = snapshot.user,
            )
            @Suppress("TooGenericExceptionCaught")
            val json = try {
                // An encoding failure returns silently and leaves any older artifact file in
                // place.
                bugWatchJson.encodeToString(CrashArtifact.serializer(), artifact)
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                return
            }
            // The cap is checked on UTF-8 byte length, not character count. For example, with the
            // default cap a 300,000-byte JSON goes to writeMinimal instead of being written.
            val bytes = json.toByteArray(Charsets.UTF_8)
            if (bytes.size > maxArtifactBytes) {
                writeMinimal(artifactDir, artifact, maxArtifactBytes)
                return
            }
            atomicWrite(artifactDir, bytes)
        }

        /** Degradation: exception type/message + top 50 frames, no breadcrumbs/tags/extra/user. */
        @Suppress("TooGenericExceptionCaught", "SwallowedException")
        private fun writeMinimal(
            artifactDir: File,
            full: CrashArtifact,
            maxArtifactBytes: Int,
        ) {
            try {
                // Keeps the identity and context fields but clears breadcrumbs, tags and user. It
                // cuts the stack to its first 50 frames, which are the innermost ones since frames
                // keep throwable order.
                val minimal = CrashArtifact(
                    time = full.time,
                    exception = full.exception.copy(stacktrace = full.exception.stacktrace?.take(50)),
                    thread = full.thread,
                    release = full.release,
                    environment = full.environment,
                    installId = full.installId,
                    sessionId = full.sessionId,
                    device = full.device,
                    breadcrumbs = null,
                    tags = null,
                    user = null,
                )
                val bytes =
                    bugWatchJson.encodeToString(CrashArtifact.serializer(), minimal).toByteArray(Charsets.UTF_8)
                // If even the reduced form exceeds the cap, nothing is written and any older
                // artifact remains.
                if (bytes.size <= maxArtifactBytes) {
                    atomicWrite(artifactDir, bytes)
                }
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
            }
        }

        /**
         * tmp + rename: readers never observe a half-written artifact. Falls back to a direct write if
         * the rename fails (best-effort).
         */
        @Suppress("TooGenericExceptionCaught", "SwallowedException")
        private fun atomicWrite(
            artifactDir: File,
            bytes: ByteArray,
        ) {
            try {
                // Creates the directory on first use. Failures show up as exceptions from the
                // writes and are caught below.
                artifactDir.mkdirs()
                val target = artifactFile(artifactDir)
                val tmp = File(artifactDir, "last-crash.json.tmp")
                // Writing to tmp first means the target only changes, via rename, once a complete
                // payload exists.
                tmp.writeBytes(bytes)
                // renameTo reports failure by returning false rather than throwing, so the result
                // must be checked.
                if (!tmp.renameTo(target)) {
                    // Fallback: write the target directly, then drop the tmp file.
                    target.writeBytes(bytes)
                    tmp.delete()
                }
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
            }
        }

        /**
         * Normalize a [Throwable] to a [NormalizedException]: type + message +
         * java frames; `in_app` by package-prefix match (null if no `appPackage`). Empty stack →
         * `stacktrace = null`.
         */
        @Suppress("TooGenericExceptionCaught")
        internal fun normalize(
            throwable: Throwable,
            appPackage: String?,
            maxFrames: Int,
        ): NormalizedException {
            // Falls back to "java.lang.Throwable" when the class name cannot be read.
            val type = try {
                throwable.javaClass.name
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                null
            } ?: "java.lang.Throwable"
            // message is an open member that a subclass can override to throw; catching it keeps
            // normalize from failing.
            val rawMessage = try {
                throwable.message
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                null
            }
            // A null or empty message is replaced by the simple class name; for example, a bare
            // NullPointerException yields "NullPointerException". "Throwable" is the last resort.
            val message = (rawMessage?.takeIf { it.isNotEmpty() } ?: try {
                throwable.javaClass.simpleName
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                null
            } ?: "Throwable").let {
                if (it.length > DEFAULT_MAX_MESSAGE_CHARS) it.take(DEFAULT_MAX_MESSAGE_CHARS) else it
            }
            // Only the top-level throwable's frames are read; causes and suppressed exceptions are
            // not walked. A maxFrames of 0 or less is raised to 1, so a non-empty stack keeps at
            // least one frame.
            val frames = try {
                throwable.stackTrace.orEmpty().take(maxFrames.coerceAtLeast(1)).map { el ->
                    frameOf(el, appPackage)
                }
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                null
            }
            // A failed stack read and an empty stack both end up as a null stacktrace.
            return NormalizedException(type = type, message = message, stacktrace = frames?.takeIf { it.isNotEmpty() })
        }

        private fun frameOf(
            el: StackTraceElement,
            appPackage: String?,
        ): StackFrame {
            val className = try {
                el.className
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                null
            }
            val methodName = try {
                el.methodName
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                null
            }
            // Joins class and method with a dot; for example, "com.example.Foo" and "bar" give
            // "com.example.Foo.bar". Either part alone is used when the other is missing.
            val function = when {
                className != null && methodName != null -> "$className.$methodName"
                methodName != null -> methodName
                className != null -> className
                else -> null
            }
            val lineno = try {
                // Zero and negative line numbers are treated as unknown and become null.
                el.lineNumber.takeIf { it > 0 }
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                null
            }
            // in_app: package-prefix match; null when appPackage unusable (empty/null).
            val inApp = appPackage?.takeIf { it.isNotEmpty() }?.let { pkg ->
                className?.startsWith(pkg) ?: false
            }
            val file = try {
                el.fileName
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                null
            }
            // inApp is null when appPackage is null or empty. Otherwise it is true or false by
            // plain string prefix, so "com.app" also matches "com.apple".
            return StackFrame(filename = file, function = function, lineno = lineno, inApp = inApp)
        }

        // region NDK fatal-signal capture

        @JvmStatic
        fun nativeArtifactFile(stateDir: File): File = File(stateDir, NATIVE_ARTIFACT_FILE)

        /** Run-time (next launch): read the native artifact, or null when absent / unversioned / corrupt. */
        @JvmStatic
        @Suppress("ReturnCount", "TooGenericExceptionCaught", "SwallowedException")
        fun readPendingNative(stateDir: File): NativeArtifact? {
            return try {
                val file = nativeArtifactFile(stateDir)
                // Same missing/empty handling as readPending; parseNative then decides whether the
                // contents are usable.
                if (!file.exists() || file.length() == 0L) return null
                parseNative(file.readText(Charsets.UTF_8))
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
                null
            }
        }

        /** Run-time (next launch): delete the native artifact and its tmp file. */
        @JvmStatic
        fun deletePendingNative(stateDir: File) {
            // Removes the tmp sibling too; both deletes ignore missing files.
            try {
                nativeArtifactFile(stateDir).delete()
                File(stateDir, "last-native-crash.json.tmp").delete()
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException", "UnusedPrivateProperty") e: Throwable) {
            }
        }

        /**
         * Parse the native artifact. Returns null when the first line isn't [NATIVE_MARKER].
         * Malformed lines are skipped, not fatal, so a partially readable artifact still yields
         * some frames.
         */
        internal fun parseNative(text: String): NativeArtifact? {
            // Splitting on \n leaves any \r at line ends, which the per-line trim removes, so CRLF
            // text parses the same way.
            val lines = text.split("\n")
            // Only the very first line is compared, so a leading blank line makes the whole
            // artifact return null.
            val marker = lines.firstOrNull()?.trim() ?: return null
            if (marker != NATIVE_MARKER) return null
            var signal = 0
            var time = 0L
            val frames = ArrayList<NativeFrameRecord>()
            val images = ArrayList<NativeImageRecord>()
            // Header keys are honoured only before the first section line. After "frames:", a line
            // like "signal=6" is read as a frame, fails the hex parse and is dropped.
            var section = 0 // 0 = header, 1 = frames, 2 = images
            // A section header seen again just switches the section back, so repeated sections add
            // to the same lists.
            for (i in 1 until lines.size) {
                val line = lines[i].trim()
                if (line.isEmpty()) continue
                when {
                    line == "frames:" -> section = 1
                    line == "images:" -> section = 2
                    section == 1 -> parseNativeFrameLine(line)?.let { frames.add(it) }
                    section == 2 -> parseNativeImageLine(line)?.let { images.add(it) }
                    else -> {
                        // eq > 0 requires a non-empty key. Unknown keys are ignored, and an
                        // unparsable value keeps the earlier value, which starts at 0.
                        val eq = line.indexOf('=')
                        if (eq > 0) {
                            val key = line.substring(0, eq)
                            val value = line.substring(eq + 1)
                            if (key == "signal") signal = value.toIntOrNull() ?: signal
                            else if (key == "time") time = value.toLongOrNull() ?: time
                        }
                    }
                }
            }
            return NativeArtifact(signal = signal, time = time, frames = frames, images = images)
        }

        /** `0x<hex> <image_index>` → record, or null when the PC token doesn't parse. */
        private fun parseNativeFrameLine(line: String): NativeFrameRecord? {
            val parts = line.split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (parts.isEmpty()) return null
            // A first token that is not hex drops the whole line. For example, "0x7f12 3" gives pc
            // 0x7f12 with index 3, and "0x7f12" alone gives index -1.
            val pc = parseHexLong(parts[0]) ?: return null
            val idx = if (parts.size >= 2) parts[1].toIntOrNull() ?: -1 else -1
            return NativeFrameRecord(pc = pc, imageIndex = idx)
        }

        /** `<index> <base> <size> <buildid> <arch> <inapp> <name>` (name optional/last) → record. */
        private fun parseNativeImageLine(line: String): NativeImageRecord? {
            // limit = 7 keeps everything after the sixth separator as one token, so names
            // containing spaces survive. For example, "2 0x1000 0x2000 ABCD arm64 1 libfoo.so"
            // gives index 2, base 4096, size 8192, build id "abcd" and inApp true.
            val parts = line.split(Regex("\\s+"), limit = 7).filter { it.isNotEmpty() }
            // Six fields are required. Only the name may be missing, in which case it becomes "".
            if (parts.size < 6) return null
            val index = parts[0].toIntOrNull() ?: return null
            return NativeImageRecord(
                index = index,
                base = parseHexLong(parts[1]) ?: 0L,
                size = parseHexLong(parts[2]) ?: 0L,
                buildIdHex = parts[3].lowercase(Locale.ROOT).removePrefix("0x"),
                arch = parts[4],
                inApp = parts[5] == "1",
                name = parts.getOrElse(6) { "" },
            )
        }

        private fun parseHexLong(s: String): Long? {
            // Accepts an optional 0x or 0X prefix and is case-insensitive.
            val hex = (if (s.startsWith("0x") || s.startsWith("0X")) s.substring(2) else s).lowercase(Locale.ROOT)
            if (hex.isEmpty()) {
                return null
            }
            // Parsed as unsigned, so "ffffffffffffffff" still fits and becomes a negative Long
            // with the same bits. More than 16 hex digits overflow and return null.
            return hex.toULongOrNull(16)?.toLong()
        }

        /**
         * Derive the `debug_id` from a build-id hex string: the first 16 bytes of the build-id in
         * Breakpad order — the leading four bytes and the next two byte-swapped, the remaining eight
         * as-is — formatted as `8-4-4-4-12` lowercase hex. Returns null for an empty or non-hex
         * build-id.
         */
        @JvmStatic
        fun deriveDebugId(buildIdHex: String): String? {
            val clean = buildIdHex.trim().lowercase(Locale.ROOT).removePrefix("0x")
            if (clean.isEmpty() || !clean.all {
                    it in "0123456789abcdef"
                }
            ) {
                return null
            }
            // An odd trailing nibble is ignored. Build ids shorter than 16 bytes are zero-padded;
            // longer ones use only their first 16 bytes.
            val byteCount = clean.length / 2
            val bytes = IntArray(16) // zero-filled; missing trailing bytes stay 0
            for (k in 0 until minOf(16, byteCount)) {
                val hi = hexNibble(clean[k * 2])
                val lo = hexNibble(clean[k * 2 + 1])
                if (hi < 0 || lo < 0) return null
                bytes[k] = (hi shl 4) or lo
            }
            // Breakpad byte order: d1 = byteswap32(bytes[0..3]), d2 = byteswap16(bytes[4..5]), rest raw.
            val order = intArrayOf(3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15)
            // Sized for 32 hex digits plus 4 dashes.
            val sb = StringBuilder(36)
            for (i in 0 until 16) {
                // Dashes go before output bytes 4, 6, 8 and 10, giving the 8-4-4-4-12 layout. For
                // example, "00112233445566778899aabbccddeeff" becomes
                // "33221100-5544-7766-8899-aabbccddeeff".
                when (i) {
                    4, 6, 8, 10 -> sb.append('-')
                }
                val b = bytes[order[i]]
                // Each byte is written as two lowercase hex digits, high nibble first.
                sb.append(HEX[(b ushr 4) and 0xF]).append(HEX[b and 0xF])
            }
            return sb.toString()
        }

        /**
         * Returns -1 for non-hex characters so the caller can return null.
         */
        private fun hexNibble(c: Char): Int = when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> -1
        }

        private val HEX = "0123456789abcdef".toCharArray()

        /** Signal number → name for the synthetic event's exception. */
        @JvmStatic
        fun signalName(signal: Int): String = when (signal) {
            // Only these six numbers get names; any other value, for example 9, becomes "SIG9".
            4 -> "SIGILL"
            5 -> "SIGTRAP"
            6 -> "SIGABRT"
            7 -> "SIGBUS"
            8 -> "SIGFPE"
            11 -> "SIGSEGV"
            else -> "SIG$signal"
        }

        /**
         * Run-time (next launch): assemble the synthetic `fatal` event from the native artifact and
         * the optional context sidecar. Frames carry raw `instruction_addr`/`image_addr`/`in_app`;
         * `debug_id` rides [BinaryImage] and is absent when the build-id can't be derived.
         */
        @JvmStatic
        fun buildNativeFatalEvent(
            artifact: NativeArtifact,
            context: NativeContextSidecar.Context?,
            breadcrumbs: List<Breadcrumb>,
            sdkName: String,
            sdkVersion: String,
            environmentFallback: String?,
        ): BugWatchEvent {
            val sigName = signalName(artifact.signal)
            // An empty image list gives null debug metadata rather than an empty list. uuid
            // carries the raw build id, while debugId is its rearranged form and is null when the
            // build id is empty or not hex.
            val binaryImages = artifact.images.takeIf { it.isNotEmpty() }?.map { img ->
                BinaryImage(
                    name = img.name,
                    uuid = img.buildIdHex.takeIf { it.isNotEmpty() },
                    debugId = deriveDebugId(img.buildIdHex),
                    baseAddr = "0x" + java.lang.Long.toHexString(img.base),
                    size = img.size.takeIf { it != 0L },
                    arch = img.arch.takeIf { it.isNotEmpty() },
                )
            }
            // Index → image lookup for each frame's owning image.
            val imagesByIndex = artifact.images.associateBy { it.index }
            // Frame ids follow artifact order, so id 0 is the first frame line. A frame whose
            // index matches no image, including -1, gets null imageAddr and inApp. For duplicate
            // image indexes, associateBy keeps the last.
            val frames = artifact.frames.takeIf { it.isNotEmpty() }?.mapIndexed { i, f ->
                val img = imagesByIndex[f.imageIndex]
                NativeFrame(
                    instructionAddr = "0x" + java.lang.Long.toHexString(f.pc),
                    imageAddr = img?.let { "0x" + java.lang.Long.toHexString(it.base) },
                    inApp = img?.inApp,
                    // `id` is the frame's position in the stack.
                    id = i,
                )
            }
            // The exception carries no stack trace; native frames travel separately in
            // nativeFrames.
            val exception = NormalizedException(type = sigName, message = "Fatal signal ${artifact.signal} ($sigName)")
            // Unlike buildFatalEvent, no artifact tags are merged; only these two crash tags are
            // set.
            val tags = buildMap {
                put("crash.type", CRASH_TYPE_NATIVE)
                put("crash.signal", artifact.signal.toString())
            }
            // Timestamp: the artifact's `time` is in epoch seconds; fall back to now when absent.
            val tsMillis = if (artifact.time > 0L) artifact.time * 1000 else System.currentTimeMillis()
            // context may be null. Then release, ids and device stay null while environment still
            // uses the fallback.
            return BugWatchEvent(
                eventId = "bw_e_" + UUID.randomUUID().toString().lowercase(Locale.ROOT),
                timestamp = tsMillis,
                platform = "android",
                level = Severity.FATAL.level,
                exception = exception,
                release = context?.release,
                environment = context?.environment ?: environmentFallback,
                breadcrumbs = breadcrumbs.takeIf { it.isNotEmpty() },
                sdk = SdkInfo(name = sdkName, version = sdkVersion),
                installId = context?.installId,
                sessionId = context?.sessionId,
                device = context?.device,
                debugMeta = binaryImages,
                nativeFrames = frames,
                tags = tags,
            )
        }

        /**
         * Writes a native artifact in the same line format [parseNative] reads: the
         * [NATIVE_MARKER] line, `0x<hex> <index>` frames and
         * `<i> 0x<base> 0x<size> <buildid> <arch> <inapp> <name>` images.
         */
        @Suppress("LongParameterList")
        internal fun writeSyntheticNativeArtifact(
            file: File,
            signal: Int,
            time: Long,
            frames: List<Pair<Long, Int>>,
            images: List<SyntheticNativeImage>,
            appLibNames: List<String>,
        ) {
            // The mkdirs result is ignored; a missing directory surfaces as an exception from
            // writeText.
            file.parentFile?.mkdirs()
            val sb = StringBuilder()
            sb.append(NATIVE_MARKER).append('\n')
            sb.append("signal=").append(signal).append('\n')
            sb.append("time=").append(time).append('\n')
            sb.append("frames:").append('\n')
            // Each pair is a pc and an image index. A negative pc is written as 16 hex digits,
            // which parseHexLong reads back to the same Long.
            for ((pc, idx) in frames) {
                sb.append("0x").append(java.lang.Long.toHexString(pc)).append(' ').append(idx).append('\n')
            }
            sb.append("images:").append('\n')
            // Image indexes written here are list positions, so the frame indexes passed in must
            // refer to positions in images.
            images.forEachIndexed { i, img ->
                val inApp = if (img.name in appLibNames) "1" else "0"
                sb.append(i).append(' ')
                    .append("0x").append(java.lang.Long.toHexString(img.base)).append(' ')
                    .append("0x").append(java.lang.Long.toHexString(img.size)).append(' ')
                    .append(img.buildIdHex).append(' ')
                    .append(img.arch).append(' ')
                    .append(inApp).append(' ')
                    .append(img.name).append('\n')
            }
            // Writes the target directly, with no tmp file and rename, and replaces any existing
            // file.
            file.writeText(sb.toString(), Charsets.UTF_8)
        }
        // endregion
    }
}
