/*
 * Forwards one card to the chat model's act call as a dismiss action.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction

/** Dismisses a card. */
internal suspend fun dismissCard(
    chat: ChatModel,
    card: Card,
) {
    chat.act(card, CardAction.DISMISS)
}
