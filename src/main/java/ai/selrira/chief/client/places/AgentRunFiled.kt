package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** One decision the run remembers — a row Chief already gave an action. */
data class AgentRunFiled(
    val index: Int,
    val row: Int?,
    val from: String?,
    val subject: String?,
    val did: String?,
    val reason: String?,
    val gmailUrl: String?,
    /** Has the owner already rated this row (the row already carries it)? */
    val answered: Boolean,
    /** When, or null. */
    val answeredAt: Instant?,
    /** Was the question asked at all? */
    val offered: Boolean,
    /** A stable answer identity, or null when the row carries none. */
    val id: String?,
) {
    init {
        pre(index >= 0 && (row == null || row >= 0)) { "a row in its place" }
    }

    /** The card a verdict on this row posts to, or null when the row has no identity yet. */
    fun answerCardId(cycleId: String): String? = id ?: row?.let { cardId(cycleId, it) }

    /**
     * With neither a sender nor a subject, the title falls back to "An email".
     */
    val title: String get() = listOfNotNull(from, subject).joinToString(" \u00b7 ").ifEmpty { "An email" }
    val done: String get() = FeedbackWords.did(did) + (reason?.let { " \u00b7 $it" } ?: "")

    companion object {
        fun list(element: JsonElement?): List<AgentRunFiled> {
            // Non-object entries are dropped before numbering, so index counts only object rows.
            // At most 300 rows are kept, which the postcondition below relies on.
            val rows = element.array.orEmpty().filter { it.obj != null }.take(300)
            val parsed = rows.mapIndexed { index, row ->
                val stamp = get(row, "feedback")
                // answered needs feedback to be an object, but offered only needs the key to
                // exist, so a feedback that is present but null counts as offered and unanswered.
                // An id that doesn't start with "filed:", is longer than 210 characters or holds
                // whitespace becomes null, and answerCardId then derives one from the row.
                AgentRunFiled(
                    index = index,
                    row = get(row, "row").int?.takeIf { it >= 0 },
                    from = FeedbackWords.clip(get(row, "from")),
                    subject = FeedbackWords.clip(get(row, "subject")),
                    did = clip(get(row, "did"), 40),
                    reason = clip(get(row, "reason"), 200),
                    gmailUrl = GmailLink.of(
                        get(row, "gmail").string,
                        (get(row, "threadId") ?: get(row, "thread_id")).string,
                    ),
                    answered = stamp.obj != null,
                    answeredAt = get(stamp, "at").string?.let { ChiefTime.date(it) },
                    offered = row.obj?.containsKey("feedback") == true,
                    id = get(row, "id").string
                        ?.takeIf { it.startsWith("filed:") && it.length <= 210 && it.none(Char::isWhitespace) },
                )
            }
            check(ContractKind.POSTCONDITION, parsed.size <= 300) { "at most 300 rows" }
            return parsed
        }

        /** The card id for a row of a run. */
        fun cardId(cycleId: String, row: Int): String {
            pre(isUuid(cycleId) && row >= 0) { "a run and a row" }
            // The run id is lowercased so the same run in either case gives the same card id. A
            // 36-character UUID with row 12 gives 45 characters.
            return "filed:${cycleId.lowercase()}:$row".also {
                check(ContractKind.POSTCONDITION, it.length <= 100) { "a card id" }
            }
        }

        /** Trimmed, non-empty text cut to at most [max] characters. */
        private fun clip(value: JsonElement?, max: Int): String? =
            value.string?.trim()?.takeIf { it.isNotEmpty() }?.take(max)
    }
}
