package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

/** Answer a quieter card with "keep". */
internal suspend fun quieterKeepAnswer(model: ChatModel, card: Card) {
    // Same call as the quieter answer, with "keep" as the choice.
    model.answerQuieter(card, "keep")
}
