package ai.selrira.chief.client.places

import ai.selrira.chief.contract.post

import kotlinx.serialization.json.JsonElement

/** One page from the activity feed. */
class ThreadActivityPage(events: List<JsonElement>, val before: String?) {
    /** oldest first */
    val entries = events.mapNotNull { ThreadActivityEntry.of(it) }
        /** Unique by seq in first-seen order: an entry read twice must not render
         *  twice. Keeping the first-seen copy (never an overwrite) preserves the
         *  slice the card already shows. */
        .distinctBy { it.seq }
        .sortedBy { it.seq }

    /**
     * Holds by construction: distinctBy then sortedBy leaves seq strictly rising, so seqs 3, 1, 3
     * become 1, 3.
     */
    init {
        post(entries.zipWithNext().all { (a, b) -> a.seq < b.seq }) { "oldest first" }
    }
}
