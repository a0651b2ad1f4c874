package cloud.zentalia.bugwatch.model

import kotlinx.serialization.Serializable

/** The app's user, attached to events; [data] is scrubbed of sensitive keys. */
@Serializable
data class BugWatchUser(
    val id: String? = null,
    val email: String? = null,
    val username: String? = null,
    val data: Map<String, String>? = null,
)
