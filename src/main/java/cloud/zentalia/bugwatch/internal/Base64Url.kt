package cloud.zentalia.bugwatch.internal

import java.util.Base64

/**
 * RFC 4648 section 5 base64url encoding — `+` / `/` swapped for the URL-
 * and filename-safe alphabet, padding stripped.
 */
internal object Base64Url {
    /**
     * One shared encoder; java.util.Base64 encoders are thread-safe, so concurrent callers can use
     * it.
     */
    private val encoder: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()

    fun encode(bytes: ByteArray): String = encoder.encodeToString(bytes)

    /**
     * UTF-8 bytes are encoded, so "é" (two bytes) yields three characters.
     */
    fun encode(string: String): String = encode(string.toByteArray(Charsets.UTF_8))
}
