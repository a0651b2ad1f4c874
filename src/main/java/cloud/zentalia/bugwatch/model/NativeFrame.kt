package cloud.zentalia.bugwatch.model

import kotlinx.serialization.Serializable

/** A raw native frame; [id] is its position in the stack, from the faulting PC outwards. */
@Serializable
data class NativeFrame(
    val instructionAddr: String,
    val imageAddr: String? = null,
    val inApp: Boolean? = null,
    val id: Int,
)
