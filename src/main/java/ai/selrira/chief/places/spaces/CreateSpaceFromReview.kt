/*
 * Creates a space from the current review and, only when that yields an id, opens it in
 * conversations.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.shell.Place

suspend fun createSpaceFromReview(
    spaces: SpacesModel,
    chat: ChatModel,
    openPlace: (Place) -> Unit,
) {
    val sid = spaces.createFromReview()
    if (sid != null) {
        chat.openSpace(sid)
        openPlace(Place.CONVERSATIONS)
    }
}
