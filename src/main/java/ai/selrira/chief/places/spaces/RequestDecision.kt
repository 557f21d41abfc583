/*
 * Sends the person's choice on a space request through the api and returns the outcome line with
 * its flag. A deny or withdraw goes straight to decideRequest, while an allow tries allowHeld
 * first.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDecision
import ai.selrira.chief.client.places.SpaceRequest
import ai.selrira.chief.client.places.SpacesApi

/** Allows, denies or withdraws a space request. */
internal class RequestDecision(
    private val decision: SpaceDecision,
    private val request: SpaceRequest,
    private val capId: String?,
    private val model: SpacesModel,
) {
    // Null means the allow is held for undo.
    suspend operator fun invoke(api: SpacesApi): SpaceOutcome? {
        if (decision != SpaceDecision.ALLOW) {
            api.decideRequest(request.id, decision, capId)
        } else {
            // When allowHeld returns nothing, the allow falls through to the Allowed outcome
            // without any decideRequest call.
            api.allowHeld(request.id, "space_request", capId)?.let {
                model.holdRequest(request, it, api)
                return null
            }
        }
        return when (decision) {
            SpaceDecision.ALLOW -> SpaceOutcome("Allowed", true)
            SpaceDecision.DENY -> SpaceOutcome("Denied", false)
            SpaceDecision.WITHDRAW -> SpaceOutcome("Withdrawn", false)
        }
    }
}
