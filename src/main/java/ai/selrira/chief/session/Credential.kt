package ai.selrira.chief.session

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.RenewedGrant
import ai.selrira.chief.client.SignInGrant
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.util.UUID
import kotlinx.serialization.json.JsonElement

/**
 * One account's saved sign-in. Each renewal trades the refresh token for a fresh one,
 * which this record then holds in its place.
 *
 * [id] names the account across saves.
 */
class Credential(
    val id: String,
    val server: String,
    val userId: String,
    val deviceId: String,
    val access: String?,
    val refresh: String,
    val report: String?,
) {
    /**
     * Stored text passes this check, because unsealed() turns any missing or empty required field
     * into null before construction.
     */
    init {
        pre(id.isNotEmpty() && server.isNotEmpty() && userId.isNotEmpty() &&
            deviceId.isNotEmpty() && refresh.isNotEmpty()) {
            "a sign-in names its server, account and device"
        }
    }

    /** The same account with its freshly rotated tokens. */
    fun renewed(by: RenewedGrant) = Credential(
        id, server, userId, deviceId, by.accessToken, by.refreshToken,
        by.reportToken ?: report,
    )

    /** The sign-in written out as JSON text. */
    internal fun sealed(): String = ChiefJson.objectOf(
        "id" to id,
        "server" to server,
        "user_id" to userId,
        "device_id" to deviceId,
        "access_token" to access,
        "refresh_token" to refresh,
        "report_token" to report,
    ).toString()

    companion object {
        fun of(server: String, grant: SignInGrant) = Credential(
            UUID.randomUUID().toString(), server,
            grant.userId, grant.deviceId, grant.accessToken, grant.refreshToken, grant.reportToken,
        )

        /** Whatever in the store is not a sign-in this version wrote comes back null. */
        internal fun unsealed(text: String): Credential? {
            // Text that is not valid JSON comes back null rather than throwing.
            val fields = try {
                ChiefJson.parse(text, "the kept sign-in")
            } catch (_: ChiefError) {
                return null
            }
            // Any missing or empty required field makes the whole record null. The access and
            // report tokens may be absent.
            return Credential(
                unsealedField(fields, "id") ?: return null,
                unsealedField(fields, "server") ?: return null,
                unsealedField(fields, "user_id") ?: return null,
                unsealedField(fields, "device_id") ?: return null,
                unsealedField(fields, "access_token"),
                unsealedField(fields, "refresh_token") ?: return null,
                unsealedField(fields, "report_token"),
            )
        }

        /** A non-empty string field, or null when there is none. */
        private fun unsealedField(fields: JsonElement, key: String): String? =
            fields[key]?.string?.takeIf(String::isNotEmpty)

        /**
         * The account an older version kept, one field at a time, as a credential of
         * this one — or null, when it never held a complete sign-in or its access token
         * names another account or device.
         */
        internal fun older(
            server: String,
            refresh: String?,
            access: String?,
            subject: String?,
            deviceId: String?,
        ): Credential? {
            pre(server.isNotEmpty()) { "the server the older version used" }
            val identity = SessionIdentity.of(access)
            // A blank carried subject falls back to the subject the access token claims.
            val carriedSubject = subject?.takeIf(String::isNotBlank) ?: identity?.subject
            // An access token with no readable identity counts as consistent. A claim it lacks
            // passes, and names are compared without regard to case.
            val consistent = identity == null || run {
                val claimed = identity.subject
                val filed = identity.deviceId
                (claimed == null || claimed.equals(carriedSubject, ignoreCase = true)) &&
                    (filed == null || filed.equals(deviceId, ignoreCase = true))
            }
            // The refresh token, subject and device are all required, since the constructor
            // rejects empty ones.
            if (refresh.isNullOrEmpty() || carriedSubject.isNullOrEmpty() || deviceId.isNullOrEmpty() || !consistent) return null
            // The carried account gets a new random id and no report token, since older() receives
            // none. An empty access token is kept as null.
            return Credential(
                UUID.randomUUID().toString(), server,
                carriedSubject, deviceId, access?.takeIf(String::isNotEmpty), refresh, null,
            )
        }
    }
}
