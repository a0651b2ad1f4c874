/*
 * Holds configuration as one immutable value in which only projectId and appSecret lack defaults,
 * so callers pass those two and override the rest by named argument or copy().
 */
package cloud.zentalia.bugwatch

import cloud.zentalia.bugwatch.transport.RetryPolicy

/**
 * As a data class, equality and copy() cover every constructor property, so changing one setting
 * means copying with that property replaced.
 */
data class BugWatchOptions(
    val projectId: String,
    val appSecret: String,
    val endpoint: String = DEFAULT_ENDPOINT,
    val environment: String = DEFAULT_ENVIRONMENT,
    val release: String? = null,
    val enabled: Boolean = true,
    val debug: Boolean = false,
    val sampleRate: Double = 1.0,
    val autoSessionTracking: Boolean = true,
    val enableAnrTracking: Boolean = true,
    val anrThresholdMs: Int = 5_000,
    val enableAutoBreadcrumbs: Boolean = true,
    val enableNetworkBreadcrumbs: Boolean = true,
    val networkBreadcrumbAllowedHosts: List<String> = emptyList(),
    val networkBreadcrumbDeniedHosts: List<String> = emptyList(),
    val sensitiveFields: List<String> = DEFAULT_SENSITIVE_FIELDS,
    val maxQueueSize: Int = 1000,
    val batchSize: Int = 50,
    val flushIntervalMs: Int = 5_000,
    val requestTimeoutMs: Int = 15_000,
    val retry: RetryPolicy = RetryPolicy()
) {
    companion object {
        const val DEFAULT_ENDPOINT = "https://api.crashreports.example"
        const val DEFAULT_ENVIRONMENT = "production"

        /**
         * Entries are lowercase with no separators, such as accesstoken. A list passed as
         * sensitiveFields replaces this default rather than extending it, so keeping these entries
         * means concatenating with this list.
         */
        val DEFAULT_SENSITIVE_FIELDS = listOf(
            "password",
            "passwd",
            "pwd",
            "token",
            "accesstoken",
            "refreshtoken",
            "idtoken",
            "authorization",
            "auth",
            "cookie",
            "setcookie",
            "secret",
            "clientsecret",
            "apikey",
            "privatekey",
            "sessionid",
            "ssn",
            "creditcard",
            "cardnumber",
            "cvv",
            "pin",
            "nin",
            "bvn",
        )
    }
}
