package cloud.zentalia.bugwatch.internal

import kotlinx.serialization.json.Json

/**
 * Shared kotlinx-serialization codec configuration for the wire format.
 * `explicitNulls=false` keeps the wire clean - a null field is omitted rather
 * than emitted as `null`. Unknown keys are ignored when decoding.
 */
internal val bugWatchJson: Json =
    Json {
        explicitNulls = false
        // Fields still at their default values are omitted too, so decoders must supply the same
        // defaults.
        encodeDefaults = false
        // Lets older clients decode payloads that carry newer fields.
        ignoreUnknownKeys = true
    }
