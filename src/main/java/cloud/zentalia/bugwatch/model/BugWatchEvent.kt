package cloud.zentalia.bugwatch.model

import kotlinx.serialization.Serializable

/** One captured event as it is queued and delivered; [timestamp] is in epoch milliseconds. */
@Serializable
data class BugWatchEvent(
    val eventId: String,
    val timestamp: Long,
    val level: String,
    val message: String? = null,
    val exception: NormalizedException? = null,
    val release: String? = null,
    val environment: String? = null,
    val tags: Map<String, String>? = null,
    val extra: Map<String, String>? = null,
    val user: BugWatchUser? = null,
    val breadcrumbs: List<Breadcrumb>? = null,
    val sdk: SdkInfo,
    val platform: String,
    val installId: String? = null,
    val sessionId: String? = null,
    val device: DeviceInfo? = null,
    val debugMeta: List<BinaryImage>? = null,
    val nativeFrames: List<NativeFrame>? = null,
)
