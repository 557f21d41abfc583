/*
 * Wraps the Chief server's sign-in HTTP endpoints: a browser PKCE flow, one-time codes, mailed
 * codes, password, token refresh, logout and a health probe. Most calls post a JSON object of
 * string fields through postJson, which turns any non-success answer into a ChiefError. Every
 * route that yields a SignInGrant goes through complete, which reports the attempt as a SIGNIN
 * journey and rejects answers that lack tokens or ids. Refresh returns a RenewedGrant whose
 * refresh token comes from the server's answer.
 */
package ai.selrira.chief.client

import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import okhttp3.HttpUrl

class SignInApi(
    private val server: ChiefServer,
    private val http: ChiefHttp,
) {
    /**
     * Builds a flat JSON object from the fields, sends it as a POST, and throws
     * ChiefError.answered with the status, body and retry-after header when the answer did not
     * succeed.
     */
    private suspend fun postJson(
        path: String,
        fields: Map<String, String>,
        attempt: JourneyAttempt? = null,
    ): HttpAnswer {
        val body = ChiefJson.objectOf(*fields.entries.map { it.key to it.value }.toTypedArray()).toString()
        val request = ChiefHttp.request(server.url(path), "POST", body)
        // Only complete passes an attempt, so only sign-in requests get stamped by the journey.
        val stamped = if (attempt != null) attempt.stamp(request.newBuilder()).build() else request
        val answer = http.send(stamped)
        if (!answer.succeeded) throw ChiefError.answered(answer.status, answer.body, answer.headers["retry-after"])
        return answer
    }

    fun googleUrl(challenge: String): HttpUrl {
        // A base64url SHA-256 digest without padding is exactly 43 characters, which is what this
        // length check expects.
        pre(challenge.length == 43) { "a PKCE challenge of 43 characters" }
        return server.url(
            "/auth/login/google",
            listOf("desktop" to "1", "code_challenge" to challenge),
        )
    }

    suspend fun exchange(
        code: String,
        verifier: String,
        registration: DeviceRegistration,
    ): SignInGrant {
        // 43 to 128 characters is the allowed length range for a PKCE code verifier.
        pre(code.isNotEmpty() && verifier.length in 43..128) { "a code and its verifier" }
        return complete(
            "/auth/desktop/exchange",
            registration.fields + mapOf("code" to code, "code_verifier" to verifier),
        )
    }

    suspend fun redeem(code: String, registration: DeviceRegistration): SignInGrant {
        pre(code.isNotEmpty() && code.length <= 512) { "a one-time code" }
        return complete(
            "/auth/device/redeem",
            registration.fields + mapOf("code" to code),
        )
    }

    suspend fun mailCode(email: String, registration: DeviceRegistration) {
        pre(MailCode.addressable(email)) { "an address to mail" }
        // The address is checked untrimmed but sent trimmed.
        val body = postJson("/auth/device/mail-code", registration.fields + mapOf("email" to email.trim()), null).body
        val sent = ChiefJson.parse(body, "asking for a code")["sent"].bool
        // A missing or false "sent" counts the same as an unreadable answer.
        if (sent != true) throw ChiefError.unreadable("asking for a code")
    }

    suspend fun redeemMailCode(
        email: String,
        code: String,
        registration: DeviceRegistration,
    ): SignInGrant {
        pre(MailCode.addressable(email)) { "the address the code was mailed to" }
        // The code is sent in its canonical form, not as the caller typed it.
        val canonical = MailCode.canonical(code)
        pre(canonical != null) { "a code of eight letters and digits" }
        return complete(
            "/auth/device/mail-code/redeem",
            registration.fields + mapOf(
                "email" to email.trim(),
                "code" to (canonical ?: code),
            ),
        )
    }

    suspend fun password(
        email: String,
        password: String,
        registration: DeviceRegistration,
    ): SignInGrant {
        pre(email.isNotEmpty() && password.isNotEmpty()) { "an email and a password" }
        return complete(
            "/auth/device/password",
            registration.fields + mapOf("email" to email, "password" to password),
        )
    }

    suspend fun refresh(
        refreshToken: String,
        deviceId: String,
        installId: String,
    ): RenewedGrant {
        pre(refreshToken.isNotEmpty()) { "a refresh token" }
        pre(deviceId.isNotEmpty() && installId.isNotEmpty()) { "the device's ids (edge checks they are UUIDs)" }
        val body = postJson(
            "/auth/desktop/refresh",
            mapOf(
                "refresh_token" to refreshToken,
                "device_id" to deviceId,
                "install_id" to installId,
            ),
            null,
        ).body
        val json = ChiefJson.parse(body, "the refresh")
        val access = json["access_token"].string
        val rotated = json["refresh_token"].string
        // Both tokens must be present and non-empty, because the answer's refresh token is the one
        // returned to the caller.
        if (access.isNullOrEmpty() || rotated.isNullOrEmpty()) throw ChiefError.unreadable("the refresh")
        // When expires_in is absent, the lifetime defaults to 900.
        return RenewedGrant(
            accessToken = access,
            refreshToken = rotated,
            expiresIn = json["expires_in"].int ?: 900,
            reportToken = reportTokenOf(json),
        )
    }

    suspend fun logout(refreshToken: String, deviceId: String) {
        pre(refreshToken.isNotEmpty() && deviceId.isNotEmpty()) { "the session's refresh token and device" }
        val body = ChiefJson.objectOf("refresh_token" to refreshToken, "device_id" to deviceId).toString()
        // Logout is best effort: a ChiefError from sending is swallowed and the answer's status is
        // never checked.
        try {
            val request = ChiefHttp.request(server.url("/auth/desktop/logout"), "POST", body)
            http.send(request, PROBE_TIMEOUT_SECONDS)
        } catch (_: ChiefError) {
        }
    }

    /**
     * Checks that the host answers /healthz successfully and that its body looks like Chief's.
     */
    suspend fun probe() {
        val request = ChiefHttp.request(server.url("/healthz"), "GET")
        val answer = http.send(request, PROBE_TIMEOUT_SECONDS)
        if (!answer.succeeded) throw ChiefError.answered(answer.status, answer.body)

        // An unparseable body counts as not answering like Chief.
        val json: JsonElement? = try {
            ChiefJson.parse(answer.body, "/healthz")
        } catch (_: ChiefError) {
            null
        }
        // Passes on {"ok": true} or {"status": "ok"}; any other body, a null one included, raises
        // UNAVAILABLE.
        if (json["ok"].bool != true && json["status"].string != "ok") {
            throw ChiefError(ChiefError.Code.UNAVAILABLE, "${server.host} answered, but not as Chief.")
        }
    }

    /**
     * Opens a SIGNIN journey attempt and stamps the request with it, then marks the attempt ok
     * only after the grant is built, or fail with the ChiefError before rethrowing it.
     */
    private suspend fun complete(path: String, fields: Map<String, String>): SignInGrant {
        val attempt = JourneyReporter.begin(Journey.SIGNIN)
        try {
            val answer = postJson(path, fields, attempt)
            val json = ChiefJson.parse(answer.body, "signing in")
            val access = json["access_token"].string
            val refresh = json["refresh_token"].string
            val userId = json["user_id"].string
            val deviceId = json["device_id"].string
            // A missing token, user id or device id is reported as unreadable.
            // return_conversation_id is kept only when it matches UUID_RE and otherwise becomes
            // null.
            val grant = when {
                access.isNullOrEmpty() || refresh.isNullOrEmpty() -> throw ChiefError.unreadable("signing in")
                userId.isNullOrEmpty() || deviceId.isNullOrEmpty() -> throw ChiefError.unreadable("signing in")
                else -> SignInGrant(
                    accessToken = access,
                    refreshToken = refresh,
                    deviceId = deviceId,
                    userId = userId,
                    expiresIn = json["expires_in"].int ?: 900,
                    reportToken = reportTokenOf(json),
                    returnConversationId = json["return_conversation_id"].string
                        ?.takeIf { UUID_RE.matches(it) },
                )
            }
            post(grant.userId.isNotEmpty()) { "a session for a person" }
            attempt.ok()
            return grant
        } catch (error: ChiefError) {
            attempt.fail(error)
            throw error
        }
    }

    /**
     * Keeps a report token only when it is 1 to 4096 characters long, the same bound SignInGrant's
     * init enforces.
     */
    private fun reportTokenOf(json: JsonElement): String? =
        json["report_token"].string?.takeIf { it.isNotEmpty() && it.length <= 4096 }

    private companion object {
        /**
         * Used by logout and probe instead of the default send timeout.
         */
        const val PROBE_TIMEOUT_SECONDS = 10L

        /**
         * Matches the 8-4-4-4-12 hex layout in either letter case.
         */
        val UUID_RE = Regex("^[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}$")
    }
}
