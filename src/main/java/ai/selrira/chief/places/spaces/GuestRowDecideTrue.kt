/*
 * Passes a true decision for the guest to SpacesModel.decideGuest.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceGuest

internal suspend fun guestRowDecideTrue(spaces: SpacesModel, space: String, guest: SpaceGuest) {
    spaces.decideGuest(space, guest, true)
}
