/*
 * Serializable exception record: type and message, plus optional parsed stack frames or raw
 * stacktrace text, each defaulting to null.
 */
package cloud.zentalia.bugwatch.model

import kotlinx.serialization.Serializable

@Serializable
data class NormalizedException(
    val type: String,
    val message: String,
    val stacktrace: List<StackFrame>? = null,
    val rawStacktrace: String? = null,
)
