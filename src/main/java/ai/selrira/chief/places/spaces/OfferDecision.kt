package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDecision
import ai.selrira.chief.client.places.SpaceOffer
import ai.selrira.chief.client.places.SpacesApi

// Accept or decline an offer, with whatever the person typed for the reason.
internal class OfferDecision(
    private val offer: SpaceOffer,
    private val decision: SpaceDecision,
    private val model: SpacesModel,
    private val reason: String?,
) {
    suspend operator fun invoke(api: SpacesApi): SpaceOutcome {
        api.decideOffer(offer.id, decision, model.reasonFor(decision, reason))
        return model.approvalOutcome(decision)
    }
}
