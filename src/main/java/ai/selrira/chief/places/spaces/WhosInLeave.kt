package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/** Leave the chief out of this space. */
suspend fun whosInLeave(api: SpacesApi, space: String) {
    // Unlike the notice steps, this returns nothing, so there is no text to show.
    api.leaveChiefOut(space)
}
