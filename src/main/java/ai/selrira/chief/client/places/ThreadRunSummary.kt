package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

data class ThreadRunSummary(
    // The run the summary is about.
    val cycleId: String,
    private val agentId: String?,
    // Absent when the block carries no words.
    val summary: String?,
    val cardIds: List<String>,
    // How many cards were filed instead of shown.
    val filedCount: Int,
) {
    init {
        // The id must already be lowercase, so one run compares equal whatever case the wire used.
        pre(isUuid(cycleId) && cycleId == cycleId.lowercase()) { "a summary names its run" }
        // The parser meets these by filtering, de-duplicating and taking 64, so only direct
        // construction can fail them.
        pre(cardIds.size <= 64 && cardIds.toSet().size == cardIds.size && filedCount >= 0) {
            "each card once, and a count"
        }
    }

    /**
     * A count of 3 reads "Filed without showing you (3)".
     */
    val filedTitle: String get() = "Filed without showing you ($filedCount)"

    companion object {
        fun of(blocks: List<JsonElement>): ThreadRunSummary? {
            // Only the first run_summary block is read. A bad cycle id yields null, while every
            // other field falls back instead.
            val b = blocks.firstOrNull { it["type"].string == "run_summary" } ?: return null
            val cycleId = OverviewRead.id(b["cycle_id"] ?: b["cycleId"])
                ?.takeIf(::isUuid) ?: return null
            return ThreadRunSummary(
                cycleId = cycleId.lowercase(),
                agentId = OverviewRead.id(b["agent_id"] ?: b["agentId"])
                    ?.takeIf(::isUuid)?.lowercase(),
                summary = b["summary"].string?.trim()?.takeIf(String::isNotEmpty)?.take(600),
                // Card ids are untrusted wire data: only well-shaped ones are kept, each once, up to the bound.
                cardIds = (b["card_ids"] ?: b["cardIds"]).array
                    ?.mapNotNull { it.string }
                    ?.filter { it.length in (1..210) && it.none(Char::isWhitespace) }
                    ?.distinct()
                    ?.take(64)
                    .orEmpty(),
                // A present count is taken only when non-negative.
                filedCount = (b["filed_count"] ?: b["filedCount"]).int?.takeIf { it >= 0 } ?: 0,
            )
        }
    }
}
