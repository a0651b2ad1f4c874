package cloud.zentalia.bugwatch.model

import kotlinx.serialization.Serializable

/** A native image loaded at crash time, for symbolication of [NativeFrame]s. */
@Serializable
data class BinaryImage(
    val name: String,
    val uuid: String? = null,
    val debugId: String? = null,
    val baseAddr: String,
    val size: Long? = null,
    val arch: String? = null,
)
