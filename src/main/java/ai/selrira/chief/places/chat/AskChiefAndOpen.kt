package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.shell.Place

/**
 * Ask Chief with [words]; if Chief's reply created a draft Space, open it.
 * A null id means Chief left no draft — ask the question in chat instead and
 * show any failure message as the chat notice.
 *
 * Once the draft is open, switch to Spaces if it becomes ready for review.
 */
suspend fun askChiefAndOpen(askChief: (String) -> Unit, words: String, chat: ChatModel, openPlace: (Place) -> Unit) {
    var failure: String? = null
    val draftId = try {
        // A missing api, spaces or drafts also yields null, sending the words to chat.
        chat.api?.spaces?.drafts?.ask(words)
    } catch (error: ChiefError) {
        failure = error.message
        null
    } catch (cause: Throwable) {
        // A boundary fault must not strand the asked words — hand them to Chief,
        // then let the original fault propagate.
        if (Boundary.fails(cause)) {
            try {
                askChief(words)
            } catch (inner: Throwable) {
                // Boundary faults here are dropped so the original cause is rethrown.
                if (!Boundary.contains(inner)) throw inner
            }
        }
        throw cause
    }
    if (draftId == null) {
        askChief(words)
        // An existing notice wins; failure only fills an empty one.
        if (chat.notice == null) chat.notice = failure
        return
    }
    chat.open(draftId)
    // The draft opens before the watch starts.
    val reviewable = chat.spaces.watchForReview(words)
    if (reviewable) openPlace(Place.SPACES)
}
