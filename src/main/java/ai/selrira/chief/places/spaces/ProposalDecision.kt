package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDecision
import ai.selrira.chief.client.places.SpaceProposal
import ai.selrira.chief.client.places.SpacesApi

// Accept or decline a rule the space proposed, with whatever the person typed for the reason.
internal class ProposalDecision(
    private val proposal: SpaceProposal,
    private val decision: SpaceDecision,
    private val model: SpacesModel,
    private val reason: String?,
) {
    suspend operator fun invoke(api: SpacesApi): SpaceOutcome {
        api.decideProposal(proposal.id, decision, model.reasonFor(decision, reason))
        return model.approvalOutcome(decision)
    }
}
