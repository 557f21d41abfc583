/*
 * Holds a contact and a space so that invite() can hand both to SpacesModel.invite.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.Contact

class SpaceInviteAction(val spaces: SpacesModel, val person: Contact, val space: String) {

    suspend fun invite() {
        spaces.invite(person, space)
    }
}
