package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The actable core of a real waiting item: a `cardId` is Core's card, and an `edgeRef` is edge data.
 */
public data class DirectoryWaitingItem(
    val id: String,
    val kind: String,
    val source: String,
    val cardId: String?,
    val edgeRef: String?,
    val actions: List<WaitingAction>?,
    /** When the hold on this item ends, if it is held open. */
    val heldUntil: Instant?,
    /** The Waiting page's id for this item, if held. */
    val waitingId: String?,
    /** Who asks. */
    val who: String?,
    /** The board shown with this card. */
    val board: CardBoard?,
) {
    init {
        pre(id.isNotEmpty() && kind.isNotEmpty() && source.isNotEmpty()) { "an item by its id, kind and source" }
        pre(cardId != null || edgeRef != null) { "a card in Core or a record of edge's" }
        pre((actions?.size ?: 0) <= 8) { "a few answers" }
        pre(waitingId == null || waitingId.length in 1..400) { "the Waiting page's id, bounded" }
        pre(who == null || who.length in 1..200) { "who asks, bounded" }
    }

    /** The row's stable key. */
    val key: String get() = waitingId ?: id

    public companion object {
        public fun of(element: JsonElement?): DirectoryWaitingItem? {
            val value = element as? JsonObject ?: return null
            // An over-long id drops the item, leaving the place's item null rather than rejecting
            // the place.
            val id = ChatJson.text(value["id"])?.takeIf { it.length <= 400 } ?: return null
            // An over-long cardId or edgeRef counts as absent; with both absent there is nothing
            // to act on.
            val cardId = ChatJson.text(value["cardId"])?.takeIf { it.length <= 200 }
            val edgeRef = ChatJson.text(value["edgeRef"])?.takeIf { it.length <= 200 }
            if (cardId == null && edgeRef == null) return null
            // Only the first eight entries are read, keeping init's limit; unreadable ones are
            // dropped, not replaced by later ones.
            val actions = value["actions"].array?.take(8)?.mapNotNull(Waiting::action)
            // Over-long kind, source, waitingId or who fall back to a default or null instead of
            // rejecting the item.
            return DirectoryWaitingItem(
                id = id,
                kind = ChatJson.text(value["kind"])?.takeIf { it.length <= 80 } ?: "card",
                source = ChatJson.text(value["source"])?.takeIf { it.length <= 40 } ?: if (cardId != null) "core" else "edge",
                cardId = cardId,
                edgeRef = edgeRef,
                actions = actions,
                heldUntil = ChatJson.date(value["heldUntil"]),
                waitingId = ChatJson.text(value["waitingId"])?.takeIf { it.length <= 400 },
                who = ChatJson.text(value["who"])?.takeIf { it.length <= 200 },
                board = CardBoard.of(value["board"]),
            )
        }
    }
}
