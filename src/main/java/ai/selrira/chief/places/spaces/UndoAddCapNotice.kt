package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAddableCap
import ai.selrira.chief.client.places.SpacesApi

/** Take a freshly put-in cap back out. */
suspend fun undoAddCapNotice(api: SpacesApi, space: String, cap: SpaceAddableCap): String {
    // This removes by the cap's capId and gives no notice text.
    api.remove(space, cap.capId)
    return ""
}
