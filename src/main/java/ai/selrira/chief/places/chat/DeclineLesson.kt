package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

/**
 * DeclineLesson — answers a lesson card with the "no" decision.
 */
suspend fun declineLesson(model: ChatModel, card: Card) {
    // The decline decision is sent as "no", not "decline"; renaming this function won't change it.
    model.answerLesson(card, "no")
}
