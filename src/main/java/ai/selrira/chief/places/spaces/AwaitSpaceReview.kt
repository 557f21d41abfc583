package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.shell.Place
import kotlinx.coroutines.delay

/**
 * Polls every 3s for the space the review turned into. Once there is one,
 * the review is closed and the space opened in conversations; polling stops
 * as soon as the review is no longer drafting.
 */
suspend fun awaitSpaceReview(spaces: SpacesModel, chat: ChatModel, openPlace: (Place) -> Unit) {
    // The first read comes only after three seconds, never straight away.
    delay(3000)
    // Null means no space yet; a missing review also ends the loop, since drafting is then not
    // true.
    var pending = spaces.readReview()
    while (pending == null) {
        // Nothing is being drafted any more: stop instead of waiting forever.
        if (spaces.review?.drafting != true) return
        delay(3000)
        pending = spaces.readReview()
    }
    val sid = pending
    spaces.closeReview()
    chat.openSpace(sid)
    openPlace(Place.CONVERSATIONS)
}
