package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.Contact

/**
 * One ask-to-join: this person, invited to this space. Calls
 * `spaces.invite(row, space, true)`.
 */
suspend fun addContact(spaces: SpacesModel, row: Contact, space: String) {
    // The returned success flag is not read here.
    spaces.invite(contact = row, space = space, directAccess = true)
}
