package ai.selrira.chief.places.spaces

///Invite someone to the Space by address.
private suspend fun inviteFormSendInvite(model: SpacesModel, space: String, address: String) {
    // Here the space comes first, then the typed address, unlike the contact overload.
    model.invite(space, address)
}
