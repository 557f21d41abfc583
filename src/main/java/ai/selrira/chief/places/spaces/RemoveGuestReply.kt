package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceGuest
import ai.selrira.chief.client.places.SpacesApi

/**
 * Remove a guest. Their address, code and sessions end.
 */
internal suspend fun removeGuestReply(api: SpacesApi, space: String, who: SpaceGuest): String {
    // Guests are removed by guestId, with null as the last argument.
    api.guests.remove(space, who.guestId, null)
    return "${who.name} is out. Their address, code and sessions have ended."
}
