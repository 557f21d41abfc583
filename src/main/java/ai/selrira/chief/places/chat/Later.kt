package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import java.time.Instant

/** "Later": every soon-card snoozes 3h and is put away once answered. */
suspend fun ChatModel.later(soon: List<Card>) {
    // One shared deadline three hours (10800 s) ahead, as ISO-8601 UTC text.
    val api = api ?: return
    val until = Instant.now().plusSeconds(3 * 3600L).toString()
    for (card in soon) {
        if (!card.offers("snooze") || answered[card.id] != null) continue
        // Only act on cards still in the live list.
        if (!cards.any { it.id == card.id }) continue
        settle(card) { api.snoozeAct(card, until) }
        // An entry in answered after settle means the snooze took; only then is it put away.
        if (answered[card.id] != null) putAway += card.id to Instant.now()
    }
}
