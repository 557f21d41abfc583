package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapPendingChange
import ai.selrira.chief.client.places.CapsApi

/**
 * Apply or discard a pending change.
 *
 * Returns the sentence that names what actually happened, for the caller to show.
 */
suspend fun decideChangeDone(use: Boolean, api: CapsApi, capId: String, change: CapPendingChange): String {
    // Discarding returns early, so only a change that is used gets applied; both calls name it by
    // its versionId.
    if (!use) {
        api.discardChange(capId, change.versionId)
        return "Discarded. The cap stays as it is."
    }
    api.applyChange(capId, change.versionId)
    return "It runs the change now. It kept its link, so whoever holds it gets the change on their next request."
}
