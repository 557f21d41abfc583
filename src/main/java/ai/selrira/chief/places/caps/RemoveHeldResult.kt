/*
 * Calls removeHeld, and only once that returns without throwing gives back a fixed message.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

internal suspend fun removeHeldResult(api: CapsApi, heldId: String): String {
    api.removeHeld(heldId)
    return "Chief no longer keeps that link. The cap stays its maker's, to revoke."
}
