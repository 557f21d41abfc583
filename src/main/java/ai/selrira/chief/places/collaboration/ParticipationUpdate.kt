/*
 * Sends the space participation choice and stores the server's accepted value only if the model
 * generation still equals the captured epoch.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.collaboration

/** Participation updates use the stale-event guard. */
internal suspend fun setParticipationAction(
    api: ChiefApi,
    id: String,
    value: Boolean,
    epoch: Long,
    model: CollaborationModel,
) {
    run {
        val accepted =
            api.collaboration.participation(spaceId = id, enabled = value)
        if (epoch == model.generation) model.participation = accepted
    }
}
