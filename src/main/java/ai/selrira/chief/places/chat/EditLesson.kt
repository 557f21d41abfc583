package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

/**
 * EditLesson — answers a lesson card with the "edit" decision and the user's reworded text.
 */
suspend fun editLesson(model: ChatModel, card: Card, text: String) {
    // Only the "edit" decision carries text, and empty text is sent unchecked.
    model.answerLesson(card, "edit", text)
}
