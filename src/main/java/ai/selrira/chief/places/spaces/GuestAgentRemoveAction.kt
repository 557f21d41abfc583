/*
 * Removes the given agent from the guest in the space by handing everything to SpacesModel.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.GuestAgent
import ai.selrira.chief.client.places.SpaceGuest

internal suspend fun guestAgentRemoveAction(
    spaces: SpacesModel,
    space: String,
    guest: SpaceGuest,
    agent: GuestAgent,
) {
    spaces.removeGuestAgent(space, guest, agent)
}
