package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDecision
import ai.selrira.chief.client.places.SpaceRequest

// Withdraws a request the user asked for, without a cap.
internal suspend fun askedCardWithdraw(spaces: SpacesModel, request: SpaceRequest) {
    val req = request
    val model = spaces
    val decision = SpaceDecision.WITHDRAW
    // No cap is passed here, unlike the allow path.
    model.decide(req, decision)
}
