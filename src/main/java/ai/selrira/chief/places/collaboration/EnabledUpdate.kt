/*
 * Turns collaboration on or off with a conditional patch keyed on the reviewed owner id and
 * revision. On success the returned settings replace the model's, unless the model was reset since
 * epoch was taken. On a conflict it rereads settings and adopts them.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.places.CollaborationSettings
import ai.selrira.chief.client.places.collaboration

/** Reviewed owner write with concurrent remote-change reconciliation. */
internal suspend fun setEnabledAction(
    api: ChiefApi,
    reviewed: CollaborationSettings,
    value: Boolean,
    epoch: Long,
    model: CollaborationModel,
) {
    run {
        try {
            val updated =
                api.collaboration.patchSettings(
                    expectedOwnerId = reviewed.ownerId,
                    expectedRevision = reviewed.revision,
                    patch = ChiefJson.objectOf("enabled" to value),
                )
            if (epoch == model.generation) {
                model.ownerSettings = updated
                model.enabled = updated.enabled
            }
        } catch (error: ChiefError) {
            if (error.code != ChiefError.Code.CONFLICT) throw error
            val latest = api.collaboration.settings()
            if (epoch == model.generation) {
                // A different owner means another account signed in, reported as an account change
                // so action() resets the model.
                if (latest.ownerId != reviewed.ownerId) {
                    throw ChiefError(
                        ChiefError.Code.UNAUTHORIZED,
                        "The signed-in account changed. Reopen the Work board.",
                        "account_changed",
                    )
                }
                model.ownerSettings = latest
                model.enabled = latest.enabled
            }
            // The conflict is rethrown after adopting the latest settings, so action() shows it as
            // actionFailure.
            throw error
        }
    }
}
