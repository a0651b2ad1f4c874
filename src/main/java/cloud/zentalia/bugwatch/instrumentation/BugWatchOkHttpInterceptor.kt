package cloud.zentalia.bugwatch.instrumentation

import cloud.zentalia.bugwatch.model.Breadcrumb
import cloud.zentalia.bugwatch.model.Severity
import java.net.URI
import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp Interceptor that records an outbound HTTP call as a Breadcrumb.
 *
 * Records only -- never fails the call. Skips its own endpoint and any host on
 * the deny-list. Every recording step runs inside a `runCatching` guard.
 */
public class BugWatchOkHttpInterceptor(
    private val ingestHost: String?,
    private val allowedHosts: List<String>,
    private val deniedHosts: List<String>,
    private val stripQuery: Boolean,
    private val enabled: () -> Boolean,
    private val addBreadcrumb: (Breadcrumb) -> Unit,
) : Interceptor {

    // Lower-case canonicalization done once at construction so hosts
    // compare case-insensitively.
    private val normalizedIngestHost: String? = ingestHost?.lowercase()?.takeIf { it.isNotEmpty() }
    /**
     * Empty entries are dropped, so a blank pattern never matches anything.
     */
    private val normalizedAllowed: List<String> = allowedHosts.mapNotNull { it.lowercase().takeIf { h -> h.isNotEmpty() } }
    private val normalizedDenied: List<String> = deniedHosts.mapNotNull { it.lowercase().takeIf { h -> h.isNotEmpty() } }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        val host = runCatching { url.host }.getOrNull()
        val path = runCatching { url.encodedPath }.getOrNull()

        // If filtering throws, the call goes out unrecorded rather than failing. The request
        // always proceeds.
        if (!runCatching { shouldRecord(host, path) }.getOrDefault(false)) {
            return chain.proceed(request)
        }

        val method = runCatching { request.method }.getOrNull() ?: "GET"
        // Timing starts after filtering and spans proceed, which includes any later interceptors
        // and the network.
        val startedAt = System.currentTimeMillis()
        return try {
            val response = chain.proceed(request)
            recordCrumb(method, host, path, statusCode = response.code, startedAt = startedAt)
            response
        } catch (t: Throwable) {
            // A call that throws is recorded with no status, and so at WARN. The original
            // throwable is then rethrown unchanged, so the caller sees the same failure.
            recordCrumb(method, host, path, statusCode = null, startedAt = startedAt)
            throw t
        }
    }

    internal fun shouldRecord(host: String?, path: String?): Boolean {
        if (!enabledSafe()) return false
        val lc = host?.lowercase()
        // The ingest check runs before both lists, so the SDK's own traffic is skipped even when
        // its host is allow-listed.
        if (isIngest(lc, path)) return false
        if (lc != null && normalizedDenied.any { hostMatches(lc, it) }) return false
        // An empty allow-list admits every host not denied. With a non-empty list, a null host is
        // never recorded.
        if (normalizedAllowed.isEmpty()) return true
        if (lc != null && normalizedAllowed.any { hostMatches(lc, it) }) return true
        return false
    }

    private fun isIngest(host: String?, path: String?): Boolean {
        // A URL containing the ingest path marker, or an exact ingest host
        // match, counts as our own call -- skip.
        if (path != null && path.contains(INGEST_PATH_MARKER)) return true
        if (host != null && normalizedIngestHost != null && host == normalizedIngestHost) return true
        return false
    }

    private fun enabledSafe(): Boolean = runCatching { enabled() }.getOrDefault(false)

    private fun recordCrumb(
        method: String,
        host: String?,
        path: String?,
        statusCode: Int?,
        startedAt: Long,
    ) {
        runCatching {
            // The wall clock can step backwards between the two reads, so a negative duration is
            // clamped to 0.
            val durationMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
            val cleanPath = path?.let { if (stripQuery) stripQueryFrom(it) else it }
            val data = buildMap<String, String> {
                put("method", method)
                if (host != null) put("host", host)
                if (cleanPath != null) put("path", cleanPath)
                if (statusCode != null) put("status_code", statusCode.toString())
                put("duration_ms", durationMs.toString())
            }
            val summary = buildString {
                append(method)
                if (host != null) append(' ').append(host)
                if (statusCode != null) append(" -> ").append(statusCode)
            }
            // A status below 400 gives INFO. A 4xx or 5xx status, or no status at all, gives WARN.
            addBreadcrumb(
                Breadcrumb(
                    category = CATEGORY_NETWORK,
                    type = "http",
                    severity = if (statusCode != null && statusCode < 400) Severity.INFO else Severity.WARN,
                    message = summary,
                    data = data,
                ),
            )
        }
        // Any failure here is swallowed by the runCatching wrapper.
    }

    public companion object {
        public const val CATEGORY_NETWORK: String = "network"

        /** Path marker that identifies the SDK's own ingest endpoint. */
        public const val INGEST_PATH_MARKER: String = "/api/v1/bugwatch/"

        internal fun hostOf(endpoint: String?): String? {
            if (endpoint.isNullOrEmpty()) return null
            // A malformed endpoint, or one without a host or with an empty host, yields null.
            return runCatching { URI(endpoint).host }.getOrNull()?.takeIf { it.isNotEmpty() }
        }

        /** Drop the query (and any fragment) from a path or full URL. */
        internal fun stripQueryFrom(pathOrUrl: String): String {
            val q = pathOrUrl.indexOf('?')
            val f = pathOrUrl.indexOf('#')
            val cut = when {
                // The cut is at whichever marker comes first. For example, "/a#x?y" becomes "/a"
                // and "/a?x#y" becomes "/a".
                q >= 0 && f >= 0 -> minOf(q, f)
                q >= 0 -> q
                f >= 0 -> f
                else -> -1
            }
            return if (cut >= 0) pathOrUrl.substring(0, cut) else pathOrUrl
        }

        /** Host match: exact, or single-level wildcard `*.example.com`. */
        internal fun hostMatches(host: String, pattern: String): Boolean {
            if (pattern.startsWith("*.")) {
                // "*.example.com" matches "api.example.com" but not "example.com".
                val suffix = pattern.substring(1) // ".example.com"
                // The length check rejects a host equal to the bare suffix, such as
                // ".example.com".
                return host.endsWith(suffix) && host.length > suffix.length
            }
            return host == pattern
        }
    }
}
