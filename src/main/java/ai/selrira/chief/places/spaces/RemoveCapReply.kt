package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceCap
import ai.selrira.chief.client.places.SpacesApi

/**
 * Remove a cap from the space board. The cap itself keeps working; the space just doesn't
 * offer it any longer.
 */
internal suspend fun removeCapReply(api: SpacesApi, space: String, cap: SpaceCap): String {
    // Only the space's entry for this cap id goes, and the cap itself stays.
    api.remove(space, cap.id)
    // The title comes from the cap passed in, not from the server.
    return "${cap.title} is out of the space. The cap itself keeps working."
}
