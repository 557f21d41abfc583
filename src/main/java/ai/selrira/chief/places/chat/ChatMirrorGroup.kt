package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.contract.pre
import java.time.Instant

/**
 * One conversation's turn in the chat mirror.
 *
 * At most three cards are [shown]; the rest of a long run is [hidden] and counted as [more].
 * At most three [receipts] are kept.
 *
 * [newestCard] is the *last* card's id, falling back to the last receipt's card.
 *
 * @property home is the conversation id the group belongs to.
 * @property title is the group's display name.
 */
data class ChatMirrorGroup(
    val home: String,
    val title: String,
    val opens: String,
    val shown: List<Card>,
    val hidden: List<Card>,
    val receipts: List<ChatMirrorReceipt>,
    val at: Instant?,
) {
    /** The number of cards past the cap. */
    val more: Int get() = hidden.size

    /** The id of the last shown card, or else of the last receipt's card. */
    val newestCard: String? get() = shown.lastOrNull()?.id ?: receipts.lastOrNull()?.cardId

    /** Whether the group renders [card] as itself. */
    fun shows(card: Card): Boolean = shown.any { it.id == card.id }

    init {
        pre(home.isNotEmpty() && title.isNotEmpty() && opens.isNotEmpty()) { "a chat by its conversation, name and link" }
        // A fourth card belongs in hidden, while extra receipts have no overflow list.
        pre(shown.size <= 3 && receipts.size <= 3) {
            "at most three cards and three receipts"
        }
        // Hidden cards only follow a full shown list, so more > 0 means exactly three are shown.
        pre(hidden.isEmpty() || shown.size == 3) { "more only beyond the three shown" }
        // Because shown or receipts is never empty, newestCard is never null.
        pre(shown.isNotEmpty() || receipts.isNotEmpty()) { "a group shows something" }
    }
}
