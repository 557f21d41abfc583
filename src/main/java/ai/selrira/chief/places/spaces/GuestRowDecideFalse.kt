/*
 * Passes a false decision for the guest in the space to SpacesModel.decideGuest.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceGuest

internal suspend fun guestRowDecideFalse(spaces: SpacesModel, space: String, guest: SpaceGuest) {
    spaces.decideGuest(space, guest, false)
}
