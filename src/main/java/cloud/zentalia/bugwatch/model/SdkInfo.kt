/*
 * Serializable name and version pair for an SDK; both fields have no default, so decoding requires
 * them.
 */
package cloud.zentalia.bugwatch.model

import kotlinx.serialization.Serializable

@Serializable
data class SdkInfo(
    val name: String,
    val version: String,
)
