package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

/**
 * EditDraft — saves the user's edited text for a card's draft.
 */
suspend fun editDraft(model: ChatModel, card: Card, text: String) {
    // Text is passed as given, so empty or untrimmed drafts reach the model unchanged.
    model.editDraft(card, text)
}
