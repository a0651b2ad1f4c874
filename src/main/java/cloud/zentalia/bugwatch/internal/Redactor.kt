package cloud.zentalia.bugwatch.internal

import cloud.zentalia.bugwatch.model.Breadcrumb
import cloud.zentalia.bugwatch.model.BugWatchUser
import java.util.Locale

/**
 * Replaces the value of every sensitive key with [FILTERED]. A key is sensitive when its lower-case
 * form without separators (anything not a letter or digit) is one of [sensitiveFields].
 */
internal class Redactor(sensitiveFields: List<String>) {
    /**
     * Entries are matched as given, so they must already be lower-case with no separators:
     * "Api_Key" and "API-KEY" both become "apikey".
     */
    private val sensitive = sensitiveFields.toSet()

    /**
     * Null stays null. Only values change; keys keep their original spelling.
     */
    fun redact(map: Map<String, String>?): Map<String, String>? =
        map?.mapValues { (key, value) -> if (isSensitive(key)) FILTERED else value }

    fun redact(user: BugWatchUser?): BugWatchUser? = user?.copy(data = redact(user.data))

    fun redact(breadcrumbs: List<Breadcrumb>?): List<Breadcrumb>? =
        breadcrumbs?.map { it.copy(data = redact(it.data)) }

    /**
     * isLetterOrDigit is Unicode-aware, so non-ASCII letters are kept in the key.
     */
    private fun isSensitive(key: String): Boolean =
        key.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() } in sensitive

    companion object {
        const val FILTERED = "[Filtered]"
    }
}
