package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction

/**
 * Sends [action] for [card] and returns the note to show, paired with a flag that is false
 * only when the card was dismissed.
 */
internal suspend fun ChiefApi.actOnCard(card: Card, action: CardAction): Pair<String, Boolean> {
    // If act throws, no note is returned.
    chat.act(card.id, action)
    return when (action) {
        // A card the agent still needs reads as "Not now" instead.
        CardAction.DISMISS -> (if (card.agentNeeds) "Not now" else "Dismissed") to false
        CardAction.RESOLVED -> "Done: the next run tries again" to true
        else -> "Done" to true
    }
}
