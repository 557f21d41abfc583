package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

/** Answer a quieter card with "quieter". */
internal suspend fun quieterQuieterAnswer(model: ChatModel, card: Card) {
    // "quieter" is the choice value passed to answerQuieter.
    model.answerQuieter(card, "quieter")
}
