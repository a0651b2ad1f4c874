package cloud.zentalia.bugwatch.internal

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Signs the `x-bugwatch-token` header: a compact HS256 JWS whose payload names the project
 * ([projectId] as `pid`), the environment ([environment] as `env`) and the time of signing (`iat`,
 * epoch seconds), keyed by the app secret.
 */
class TokenSigner(private val appSecret: String) {

    fun signNow(projectId: String, environment: String): String {
        // A fixed header, so its encoded form is the same on every call.
        val header = Base64Url.encode("""{"alg":"HS256","typ":"JWT"}""")
        val payload = buildJsonObject {
            put("pid", projectId)
            put("env", environment)
            // Integer division truncates milliseconds to whole seconds: 1_234_999 ms gives 1234.
            put("iat", System.currentTimeMillis() / 1000)
        }
        // The JWS signing input is base64url(header) + "." + base64url(payload).
        val signingInput = header + "." + Base64Url.encode(payload.toString())
        // A new Mac per call, because Mac instances are not thread-safe.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(appSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return signingInput + "." + Base64Url.encode(mac.doFinal(signingInput.toByteArray(Charsets.UTF_8)))
    }
}
