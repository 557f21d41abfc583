package ai.selrira.chief.session

import java.util.Base64
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The identity a signed-in person's token names. */
class SessionIdentity private constructor(
    val name: String?,
    val email: String?,
    val subject: String?,
    val deviceId: String?,
) {
    companion object {
        /**
         * Reads the identity off a JWT's payload without verifying it. Null
         * when the token is missing or is not a readable three-part token.
         */
        fun of(token: String?): SessionIdentity? {
            // A string with no dots yields one part and is rejected below.
            val parts = token?.split(".") ?: return null
            if (parts.size != 3) return null
            val payload = try {
                // JWT segments are base64url and usually unpadded; this decoder accepts that.
                String(Base64.getUrlDecoder().decode(parts[1]))
            } catch (_: IllegalArgumentException) {
                return null
            }
            val claims = try {
                Json.parseToJsonElement(payload) as? JsonObject
            } catch (_: SerializationException) {
                null
            } ?: return null
            // A number, boolean or nested claim reads as null, not as its text.
            fun claim(key: String) = (claims[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // Only the name is trimmed; the other claims are kept exactly as sent.
            return SessionIdentity(claim("name")?.trim(), claim("email"), claim("sub"), claim("device_id"))
        }
    }
}
