package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.Contact

///Invite a contact to the Space.
private suspend fun inviteFormInviteContact(model: SpacesModel, contact: Contact, space: String) {
    // This overload takes the contact first and the space second.
    model.invite(contact, space)
}
