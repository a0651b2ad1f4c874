package cloud.zentalia.bugwatch.model

import kotlinx.serialization.Serializable

/** One frame of a [NormalizedException]; every field may be unknown. */
@Serializable
data class StackFrame(
    val filename: String? = null,
    val function: String? = null,
    val lineno: Int? = null,
    val colno: Int? = null,
    val inApp: Boolean? = null,
)
