package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

/** AcceptLesson — answers a lesson card with the "accept" decision. */
suspend fun acceptLesson(model: ChatModel, card: Card) {
    // Sent without text, unlike editLesson; the decision string must be exactly "accept".
    model.answerLesson(card, "accept")
}
