package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

class CardPage(
    val cards: List<Card>,
    /** The waiting count the api reported, if any. */
    reported: Int?,
    /** Where the next page starts, if there is one. */
    val next: String?,
    /** The cards waiting on you; absent rather than zero when unsent. */
    val waitingOnYou: Int?,
) {
    /** The count the api named, or -- absent one -- waiting cards we actually hold. */
    val waiting: Int = reported ?: cards.count { it.waiting }

    init {
        // Only the sent counts need checking. A count of held cards is never negative.
        pre((reported ?: 0) >= 0 && (waitingOnYou ?: 0) >= 0) { "counts are not negative" }
    }

    companion object {
        /** The waiting-on-you count from a counts answer. The field is optional; absence reads as
         * unknown, not as zero waiting. */
        fun waitingOnYou(element: JsonElement?): Int? {
            // "needsYou" is read only without "waitingOnYou". A value outside 0..1,000,000 reads
            // as unknown, like absence.
            val count = (element["waitingOnYou"].int ?: element["needsYou"].int)?.takeIf { it in 0..1_000_000 }
            check(ContractKind.POSTCONDITION, (count ?: 0) >= 0) { "a count, or none" }
            return count
        }

        fun of(answer: JsonElement): CardPage {
            val seen = HashSet<String>()
            val cards = answer["cards"].array.orEmpty()
                .mapNotNull { Card.of(it) }
                .filter { seen.add(it.id) }        // each card id appears once
            return CardPage(
                cards = cards,
                reported = answer["counts"]["waiting"]?.let { ChatJson.count(it) },
                next = ChatJson.text(answer["next"]),
                waitingOnYou = waitingOnYou(answer["counts"]),
            )
        }
    }
}
