package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.DirectoryWaitingItem
import ai.selrira.chief.client.places.WaitingAction

/**
 * Fire a waiting answer and confirm the row in place if the call lands.
 * Failures show a notice.
 */
suspend fun answerWaiting(
    api: ChiefApi,
    action: WaitingAction,
    model: ChatModel,
    generation: Int,
    agent: String,
    item: DirectoryWaitingItem,
    toast: String,
) {
    // Only ChiefError is caught here; any other exception reaches the caller.
    try {
        api.waiting.answer(action)
        // Only acknowledge if the connection hasn't changed meanwhile.
        if (model.generation == generation) {
            model.actedHere(agent, item.cardId)
        }
    } catch (err: ChiefError) {
        // A changed generation also drops the notice, so an old connection's failure stays silent.
        if (model.generation == generation) {
            model.setNotice("Couldn't finish: $toast. ${err.message}".trim())
        }
    }
}
