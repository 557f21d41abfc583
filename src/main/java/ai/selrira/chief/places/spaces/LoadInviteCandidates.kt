package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.SpacesApi

/** Loads the people a member could invite; an error becomes the notice while the connection is active. */
suspend fun loadInviteCandidates(api: SpacesApi, space: String, model: SpacesModel, connection: Int) {
    // Only ChiefError becomes a notice; other exceptions propagate, and an inactive connection
    // changes nothing.
    try {
        val list = api.inviteCandidates(space)
        if (model.active(connection)) model.inviteCandidates = model.inviteCandidates + (space to list)
    } catch (err: ChiefError) {
        if (model.active(connection)) model.notice = err.message
    }
}
