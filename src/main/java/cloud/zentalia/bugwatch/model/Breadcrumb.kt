package cloud.zentalia.bugwatch.model

import kotlinx.serialization.Serializable

/** A trail entry recorded before an event and attached to it. */
@Serializable
data class Breadcrumb(
    val category: String,
    val type: String? = null,
    val severity: Severity = Severity.INFO,
    val message: String? = null,
    val data: Map<String, String>? = null,
)
