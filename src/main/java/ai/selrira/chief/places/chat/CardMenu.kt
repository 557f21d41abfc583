package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

/** What a card's overflow menu offers. */
object CardMenu {
    /** The entries, in the order the menu lists them. */
    enum class Entry { DONE, NOT_USEFUL, SNOOZE, DISMISS }

    /** Whether the menu carries the card's settling actions: a compact row has no buttons for them. */
    fun inRow(card: Card, inRowReplies: Boolean, plain: Boolean): Boolean = inRowReplies || plain

    /**
     * The entries for [card]: Done only where the menu settles the row, Not useful for a feedback
     * row, Snooze and Dismiss while the card is still open and offers them.
     */
    fun entries(card: Card, inRow: Boolean, feedback: Boolean, open: Boolean, inRowReplies: Boolean): List<Entry> =
        buildList {
            if (open && inRow && card.offers("done")) add(Entry.DONE)
            if (feedback) add(Entry.NOT_USEFUL)
            if (open && card.offers("snooze")) add(Entry.SNOOZE)
            if (open && (card.offers("dismiss") || inRowReplies)) add(Entry.DISMISS)
        }.sortedBy { it.ordinal }
}
