package ai.selrira.chief.places.waiting

import ai.selrira.chief.contract.pre

/**
 * The drafted cards to review, in the order queued. Each card id is
 * non-empty and appears once.
 */
class DraftQueue(val cardIds: List<String>) {
    init {
        pre(
            cardIds.isNotEmpty() &&
                cardIds.all { it.isNotEmpty() } &&
                cardIds.distinct().size == cardIds.size,
        ) { "drafts to review, each once" }
    }

    companion object {
        /**
         * The review queue, or null when no item id names a card.
         * Only item ids starting with `card:` name a card. The order is kept.
         */
        fun of(itemIds: List<String>): DraftQueue? {
            // Stripping comes before the empty check and dedup, so "card:a" twice gives one "a"
            // and a bare "card:" is dropped. For example, ["card:a", "note:b", "card:"] yields
            // ["a"].
            val ids = itemIds
                .filter { it.startsWith("card:") }
                .map { it.removePrefix("card:") }
                .filter { it.isNotEmpty() }
                .distinct()
            // This returns null instead of a queue, since init refuses an empty list.
            return if (ids.isNotEmpty()) DraftQueue(ids) else null
        }
    }
}
