package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.NotUsefulReason

/** Mark a card not useful with a reason and the user's own words. */
suspend fun ChiefApi.notUseful(
    card: Card,
    reason: NotUsefulReason,
    other: String,
): Pair<String, Boolean> {
    // Blank words are sent as none; longer words are cut to the 500 the tool takes.
    chat.notUseful(card.id, reason, other.trim().take(500).takeIf { it.isNotEmpty() })
    // The status text reads "Not useful: " plus the reason's label; the second value is always
    // false.
    return "Not useful: ${reason.label}" to false
}
