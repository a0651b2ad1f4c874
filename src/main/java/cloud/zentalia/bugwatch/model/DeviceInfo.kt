/*
 * Holds optional device, operating system, locale and app build details, with every field
 * defaulting to null so that any subset can be filled.
 */
package cloud.zentalia.bugwatch.model

import kotlinx.serialization.Serializable

/**
 * Because each property has a default, kotlinx.serialization decodes input that lacks a field by
 * leaving that field null.
 */
@Serializable
data class DeviceInfo(
    val model: String? = null,
    val manufacturer: String? = null,
    val brand: String? = null,
    val family: String? = null,
    val osName: String? = null,
    val osVersion: String? = null,
    val sdkInt: Int? = null,
    val locale: String? = null,
    val timezone: String? = null,
    val simulator: Boolean? = null,
    val appVersion: String? = null,
    val appBuild: String? = null,
    val packageName: String? = null,
)
