/*
 * Removes the guest from the space through SpacesModel.removeGuest.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceGuest

internal suspend fun guestRowRemoveAction(spaces: SpacesModel, space: String, guest: SpaceGuest) {
    spaces.removeGuest(space, guest)
}
