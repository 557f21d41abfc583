package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.collaboration

/** Participation updates use the stale-event guard. */
class ParticipationUpdate(
    private val api: ChiefApi,
    private val id: String,
    private val value: Boolean,
    private val epoch: Long,
    private val model: CollaborationModel,
) {
    suspend fun run() {
        val accepted =
            api.collaboration.participation(participantId = id, participating = value)
        // The server-accepted value is stored, not the requested one, and only if the generation
        // is unchanged.
        if (epoch == model.generation) model.participation = accepted
    }
}
