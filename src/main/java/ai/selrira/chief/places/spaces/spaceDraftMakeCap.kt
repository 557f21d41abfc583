/*
 * Hands the draft, space, words and optional seconds to the model to make a cap.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDraft

suspend fun spaceDraftMakeCap(
    model: SpacesModel,
    draft: SpaceDraft,
    space: String,
    words: String,
    seconds: Int?
) {
    model.makeCap(draft, space, words, seconds)
}
