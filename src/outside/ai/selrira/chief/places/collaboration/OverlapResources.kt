package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.places.CollaborationParticipant

/**
 * Looks up a participant's resources through the model.
 */
class OverlapResources(
    private val model: CollaborationModel,
) : (CollaborationParticipant) -> List<*> {
    /**
     * As a function type, this can be passed wherever a participant-to-resources lookup is
     * expected.
     */
    override fun invoke(participant: CollaborationParticipant): List<*> = model.resources(participant)
}
