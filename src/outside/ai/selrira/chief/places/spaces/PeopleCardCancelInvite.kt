package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceInvite

///Cancel a pending invite to the Space.
private suspend fun peopleCardCancelInvite(model: SpacesModel, invite: SpaceInvite, space: String) {
    // The invite object comes first and the space second, as in remove.
    model.cancel(invite, space)
}
