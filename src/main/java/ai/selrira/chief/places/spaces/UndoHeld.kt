package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.HeldAllow
import ai.selrira.chief.client.places.SpacesApi

/** Undoes a held allow through the spaces api. */
suspend fun undoHeld(api: SpacesApi, allow: HeldAllow) {
    // Only the api call happens here; no local model state is changed.
    api.undoHeld(allow)
}
