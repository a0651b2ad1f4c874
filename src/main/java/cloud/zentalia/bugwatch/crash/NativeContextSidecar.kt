package cloud.zentalia.bugwatch.crash

import cloud.zentalia.bugwatch.internal.bugWatchJson
import cloud.zentalia.bugwatch.model.DeviceInfo
import java.io.File
import kotlinx.serialization.Serializable

/**
 * Persists the session context (install id, session id, release, environment, device) as a JSON
 * file in [stateDir], so the native crash handler can attach it to a report without calling back
 * into the JVM at crash time.
 *
 * The format is **flat**: top-level `installId`, `sessionId`, `release`, `environment`, `device`,
 * and `startedAt`, not nested under another key.
 */
class NativeContextSidecar(private val stateDir: File) {

    /**
     * Every field defaults to null so a file written with fewer keys still decodes instead of
     * failing the whole read.
     */
    @Serializable
    data class Context(
        val installId: String? = null,
        val sessionId: String? = null,
        val release: String? = null,
        val environment: String? = null,
        val device: DeviceInfo? = null,
        val startedAt: Long? = null,
    )

    fun contextFile(): File = File(stateDir, CONTEXT_FILE)

    /**
     * Writes through a temp file and a rename so a reader never sees a half-written file. Entirely
     * best-effort: any failure is swallowed and the context is simply missing.
     */
    fun writeContext(context: Context) {
        runCatching {
            // mkdirs() returning false is ignored; a missing directory surfaces as a write failure
            // that runCatching swallows.
            stateDir.mkdirs()
            val text = bugWatchJson.encodeToString(Context.serializer(), context)
            val bytes = text.toByteArray(Charsets.UTF_8)
            val target = contextFile()
            // The temp name is shared with clear(), which must delete the same path to remove
            // leftovers.
            val tmp = File(stateDir, "$CONTEXT_FILE.tmp")
            tmp.writeBytes(bytes)
            // If the rename fails, write the target directly instead.
            if (!tmp.renameTo(target)) {
                // Fallback path is not atomic, so a reader may briefly see a partial file;
                // readContext then returns null rather than throwing.
                target.writeBytes(bytes)
                tmp.delete()
            }
        }
    }

    /** The last-written context, or `null` when nothing has been written or the file is unreadable. */
    fun readContext(): Context? = runCatching {
        val file = contextFile()
        // An empty file is treated as absent, which avoids a decode exception on a truncated
        // write.
        if (!file.exists() || file.length() == 0L) return null
        bugWatchJson.decodeFromString(Context.serializer(), file.readText(Charsets.UTF_8))
    }.getOrNull()

    /** Best-effort removal of the sidecar and any leftover temp file. */
    fun clear() {
        runCatching {
            contextFile().delete()
            File(stateDir, "$CONTEXT_FILE.tmp").delete()
        }
    }

    companion object {
        const val CONTEXT_FILE = "native-context.json"
    }
}
