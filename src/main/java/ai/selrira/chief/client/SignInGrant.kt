/*
 * Holds the tokens and ids from a completed sign-in, checking at construction that the tokens and
 * ids are non-empty.
 */
package ai.selrira.chief.client

import ai.selrira.chief.contract.pre

class SignInGrant(
    val accessToken: String,
    val refreshToken: String,
    val deviceId: String,
    val userId: String,
    val expiresIn: Int,
    val reportToken: String?,
    val returnConversationId: String?,
) {
    init {
        pre(
            accessToken.isNotEmpty() && refreshToken.isNotEmpty() && userId.isNotEmpty() && deviceId.isNotEmpty(),
        ) { "a session for a person's device" }
        // A null report token is allowed, but an empty one or one over 4096 characters is not.
        pre(reportToken == null || (reportToken.isNotEmpty() && reportToken.length <= 4096)) {
            "a report token, bounded"
        }
    }
}
