package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.GuestAgent
import ai.selrira.chief.client.places.SpaceGuest
import ai.selrira.chief.client.places.SpacesApi

/** Take one guest's agent out of the space. */
suspend fun removeGuestAgentNote(
    api: SpacesApi,
    space: String,
    guest: SpaceGuest,
    agent: GuestAgent,
): String = api.guests.remove(space, guest.guestId, agent.id).note ?: "${agent.label} is out."
