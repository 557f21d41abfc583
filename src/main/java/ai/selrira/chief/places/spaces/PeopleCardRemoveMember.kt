package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceMember

///Remove the member from the Space.
internal suspend fun removeMember(model: SpacesModel, member: SpaceMember, space: String) {
    // Takes the member object itself, with the space as the second argument.
    model.remove(member, space)
}
