/*
 * Revokes the cap and returns a message counting the caps revoked along with it.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

internal suspend fun revokeResult(api: CapsApi, capId: String): String {
    val cascaded = api.revoke(capId).alsoRevoked.size
    // A count of 1 adds "1 cap", 3 adds "3 caps", and 0 adds nothing.
    val tail = if (cascaded > 0) " $cascaded cap${if (cascaded == 1) "" else "s"} that called it went too." else ""
    return "Revoked. Whoever holds it loses access on their next request.$tail"
}
