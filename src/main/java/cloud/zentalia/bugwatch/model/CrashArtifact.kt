/*
 * Holds one crash as a serializable record, with a required time and normalized exception, and
 * optional context such as device, breadcrumbs, tags and user that defaults to null.
 */
package cloud.zentalia.bugwatch.model

import kotlinx.serialization.Serializable

@Serializable
public data class CrashArtifact(
    val schema: Int = SCHEMA_VERSION,
    val time: Long,
    val exception: NormalizedException,
    val thread: String? = null,
    val release: String? = null,
    val environment: String? = null,
    val installId: String? = null,
    val sessionId: String? = null,
    val device: DeviceInfo? = null,
    val breadcrumbs: List<Breadcrumb>? = null,
    val tags: Map<String, String>? = null,
    val extra: Map<String, String>? = null,
    val user: BugWatchUser? = null,
) {
    public companion object {
        /**
         * Becomes the schema value of any artifact built without one.
         */
        public const val SCHEMA_VERSION: Int = 1
    }
}
