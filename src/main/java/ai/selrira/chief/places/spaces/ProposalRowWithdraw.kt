/*
 * Withdraws a proposal by handing it to the model's general decide call with the withdraw
 * decision, rather than a dedicated withdraw method.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDecision
import ai.selrira.chief.client.places.SpaceProposal

///Withdraw your own open proposal.
internal suspend fun withdrawProposal(model: SpacesModel, proposal: SpaceProposal) {
    model.decide(proposal, SpaceDecision.WITHDRAW)
}
