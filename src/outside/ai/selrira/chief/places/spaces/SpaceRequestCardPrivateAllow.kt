/*
 * Suspends while the model records an ALLOW decision for the request, passing along the chosen cap
 * id, which may be null.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDecision
import ai.selrira.chief.client.places.SpaceRequest

// Allows a request through the chosen cap.
internal suspend fun privateCardAllow(spaces: SpacesModel, request: SpaceRequest, cap: String?) {
    val req = request
    val model = spaces
    val decision = SpaceDecision.ALLOW
    model.decide(req, decision, cap)
}
