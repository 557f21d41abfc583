package ai.selrira.chief.client

import ai.selrira.chief.contract.pre

/** A renewed grant: access and refresh tokens, their lifetime, and the report token. */
class RenewedGrant(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
    /** Null when the server gave no report token. */
    val reportToken: String?,
) {
    init {
        pre(accessToken.isNotEmpty() && refreshToken.isNotEmpty()) { "a renewed token and its refresh token" }
        // && binds tighter than ||, so a null report token passes. A present one must be 1 to 4096
        // characters, and an empty string is rejected rather than read as absent.
        pre(reportToken == null || reportToken.isNotEmpty() && reportToken.length <= 4096) {
            "a report token, bounded"
        }
    }
}
