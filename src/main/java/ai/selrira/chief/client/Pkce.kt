package ai.selrira.chief.client

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * PKCE (RFC 7636) with the S256 method.
 *
 * A verifier carries 32 random bytes and, once base64url encoded without padding, is exactly 43
 * characters; the challenge is SHA-256 of the verifier, base64url encoded without padding.
 */
internal object Pkce {
    /**
     * The challenge that goes on the wire - the SHA-256 of `verifier`'s UTF-8 bytes, base64url encoded
     * without padding.
     */
    fun challenge(verifier: String): String {
        // RFC 7636 allows verifiers of 43 to 128 characters, so a verifier from elsewhere may be
        // longer than the 43 this object makes.
        pre(verifier.length in 43..128) { "a verifier of 43 to 128 characters" }
        // SHA-256 always yields 32 bytes, and 32 bytes base64url-encoded without padding is 43
        // characters (32 × 4 / 3 rounded up).
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8))
        return base64Url(digest).also {
            check(ContractKind.POSTCONDITION, it.length == 43) { "a challenge of 43 characters" }
        }
    }

    /** A fresh verifier: 32 random bytes, base64url-encoded without padding, so exactly 43 characters. */
    fun verifier(): String {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return base64Url(bytes).also {
            check(ContractKind.POSTCONDITION, it.length == 43) { "a verifier of 43 characters" }
        }
    }

    /**
     * The base64url alphabet uses '-' and '_' and no '=' padding.
     */
    fun base64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
