package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceCap
import ai.selrira.chief.client.places.SpacesApi

/** Let guests of the space use (or stop using) a space cap. */
suspend fun setGuestsNotice(
    api: SpacesApi,
    cap: SpaceCap,
    space: String,
    guests: Boolean,
): String {
    // The notice follows the flag the server returns, not the requested value, so a refused change
    // reads as not allowed.
    val effective = api.setGuests(cap.id, space, guests)
    return if (effective) "Guests of the space may use ${cap.title} too."
    else "Guests of the space can't use ${cap.title} now."
}
