package cloud.zentalia.bugwatch.internal

import cloud.zentalia.bugwatch.model.BugWatchEvent
import cloud.zentalia.bugwatch.model.BugWatchUser
import cloud.zentalia.bugwatch.model.DeviceInfo
import cloud.zentalia.bugwatch.model.SdkInfo
import cloud.zentalia.bugwatch.model.Severity
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Session bookkeeping: the running session is kept in the state folder, so the next launch can close
 * it as exited or crashed. Session events carry their status in the `session.status` tag.
 */
internal object SessionTracker {
    /**
     * Resolved inside the state folder passed to each call.
     */
    private const val SESSION_FILE = "pending-session.json"
    const val STATUS_TAG = "session.status"

    @Serializable
    data class PersistedSession(
        val id: String,
        val startedAtMs: Long,
        val release: String? = null,
        val environment: String? = null,
    )

    /**
     * [wire] is the value written under STATUS_TAG.
     */
    enum class SessionStatus(val wire: String) {
        OK("ok"),
        EXITED("exited"),
        CRASHED("crashed"),
    }

    /** Best-effort, like the crash artifacts: a failed write leaves no pending session. */
    fun persist(stateDir: File, session: PersistedSession) {
        // Any failure is swallowed, so a failed write never disturbs the caller.
        runCatching {
            stateDir.mkdirs()
            File(stateDir, SESSION_FILE)
                .writeText(bugWatchJson.encodeToString(PersistedSession.serializer(), session), Charsets.UTF_8)
        }
    }

    /** The session a previous launch left, or null when absent or unreadable. */
    fun readPending(stateDir: File): PersistedSession? = runCatching {
        // A missing file and malformed JSON both throw here, and both end as null.
        bugWatchJson.decodeFromString(PersistedSession.serializer(), File(stateDir, SESSION_FILE).readText(Charsets.UTF_8))
    }.getOrNull()

    fun deletePending(stateDir: File) {
        // Deleting an absent file returns false and doesn't throw.
        File(stateDir, SESSION_FILE).delete()
    }

    /**
     * Builds the event that reports a session's status. The caller passes the session's own
     * release and environment, so a session closed on a later launch keeps the values it started
     * with. The timestamp is the close time, the level is always info, and there is no message or
     * exception.
     */
    fun buildSessionEvent(
        sessionId: String,
        status: SessionStatus,
        closeAtMs: Long,
        release: String?,
        environment: String?,
        device: DeviceInfo?,
        user: BugWatchUser?,
        installId: String?,
        sdkName: String,
        sdkVersion: String,
    ): BugWatchEvent = BugWatchEvent(
        eventId = "bw_e_" + UUID.randomUUID().toString().lowercase(Locale.ROOT),
        timestamp = closeAtMs,
        level = Severity.INFO.level,
        release = release,
        environment = environment,
        tags = mapOf(STATUS_TAG to status.wire),
        user = user,
        sdk = SdkInfo(name = sdkName, version = sdkVersion),
        platform = "android",
        installId = installId,
        sessionId = sessionId,
        device = device,
    )
}
