package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/** The cards this device answered, each with the read mark it was answered at. Pure, so
 *  the bound, the per-card replacement and the clearing rule are testable.
 *
 *  An answer is cleared once a read at a later mark lands. */
data class ChatAnsweredHere(val entries: List<Entry> = emptyList()) {
    /** the answered cards as the ids a history read filters on */
    val cards: List<String> get() = entries.map { it.card }

    init {
        invariant(entries.map { it.card }.toSet().size == entries.size) { "each card once" }
        invariant(entries.size <= 50) { "a bounded number of answers" }
    }

    /** The set with [card]'s answer recorded at mark [read], the newest. Re-answering
     *  replaces a card's mark; only the newest 50 answers are kept. */
    fun record(card: String, read: Long): ChatAnsweredHere {
        pre(card.isNotEmpty() && card.length <= 400) { "a card, by its id" }
        // Removing the card before appending moves a re-answer to the end. takeLast(50) then drops
        // the oldest answer, so a 51st card evicts the first.
        val next = (entries.filterNot { it.card == card } + Entry(card, read)).takeLast(50)
        val out = ChatAnsweredHere(next)
        post(out.entries.last() == Entry(card, read)) { "the card is kept, the newest" }
        return out
    }

    /** The set after a read at mark [read] landed: answers made before that mark are dropped. */
    fun arrived(read: Long): ChatAnsweredHere {
        // Answers at exactly the read mark stay, and only strictly earlier marks clear. When
        // nothing clears, the same instance is returned.
        val out = if (entries.any { it.read < read }) ChatAnsweredHere(entries.filter { it.read >= read }) else this
        post(out.entries.all { it.read >= read }) { "only answers no read has shown stay" }
        return out
    }

    /** One answer: the card, and the mark the device's reads had reached when it was made. */
    data class Entry(val card: String, val read: Long)

    companion object {
        /** How many work items no answered, unsurfaced or retired card accounts for, never
         *  below zero. */
        fun elsewhere(totalWorkItems: Int, answeredCards: Int, unsurfacedCards: Int, retiredAfterReply: Int): Int {
            pre(totalWorkItems >= 0 && answeredCards >= 0 && unsurfacedCards >= 0 && retiredAfterReply >= 0) { "counts" }
            // The three counts may overlap, so their sum can exceed the total. For example, 5
            // items with 4 answered and 3 unsurfaced gives 0, not -2.
            return maxOf(0, totalWorkItems - answeredCards - unsurfacedCards - retiredAfterReply).also {
                check(ContractKind.POSTCONDITION, it >= 0 && it <= totalWorkItems) { "from 0 to W" }
            }
        }
    }
}
