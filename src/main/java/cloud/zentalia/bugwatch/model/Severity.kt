package cloud.zentalia.bugwatch.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Event and breadcrumb severity; [level] is the lower-case wire name, also used when serialized. */
@Serializable
enum class Severity(val level: String) {
    /**
     * Each SerialName must match its level string, or the JSON name and [level] would differ.
     */
    @SerialName("info") INFO("info"),
    @SerialName("warn") WARN("warn"),
    @SerialName("error") ERROR("error"),
    @SerialName("fatal") FATAL("fatal"),
}
