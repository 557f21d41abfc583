package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import kotlinx.serialization.json.JsonElement

/**
 * One run's detail page.
 */
public class AgentRunDetail(
    /** The run. */
    public val run: AgentRun,
    /** Every occurrence this run covers. */
    public val occurrences: List<AgentRunOccurrence>,
    /** Every item this run touched. */
    public val items: List<AgentRunItem>,
    /** The number of proposals on the run. */
    public val questions: Int,
    /** The run's report, or null. */
    public val report: AgentRunReport?,
    /** The run's effects. */
    public val effects: List<AgentEffect>,
    /** The cursor for paging older [effects], or null. */
    public val effectsCursor: String?,
    /** The run's start receipt, or null. */
    public val startReceipt: JsonElement?,
    /** The open decision -- the answer's own, else the run record's -- or null. */
    public val open: AgentRunOpen?,
    /** Where the run is computing right now. */
    public val live: AgentRunLive,
    /** The run's computer-use line, or null. */
    public val computerUse: AgentRunComputerUse?,
    /** The run-level summary -- the first of the answer, record and cycle that has one. */
    public val runSummary: String?,
    /** The evidence bundles the run filed. */
    public val filed: List<AgentRunFiled>,
    /** The run's log, or null. */
    public val log: RunLog?,
    /** Where the run's item stands on the board, or null. */
    public val boardItem: RunBoardItem?
) {
    /**
     * firstOf skips absent keys and JSON nulls alike, so a JSON null in the answer still lets the
     * record or cycle value through.
     */
    public companion object {
        /**
         * A run's detail, or null when the answer holds no run.
         */
        public fun of(answer: JsonElement): AgentRunDetail? {
            // The run record may nest its cycle under `cycle`.
            val record = answer.get("run")?.takeIf { it.obj != null } ?: return null
            // The record itself is read as the run when it has no nested cycle object.
            val cycle = record.get("cycle")?.takeIf { it.obj != null } ?: record
            // A record that yields no run makes the whole detail null.
            val parsedRun = AgentRun.of(cycle) ?: return null
            // The answer's report wins unless it is missing or JSON null; then the record's report
            // applies.
            val report = answer.get("report")?.takeIf { !it.isNull }
                ?: record.get("report")
            // Missing arrays read as empty, and entries that do not parse are dropped.
            val occurrences = (record.get("occurrences").array ?: emptyList())
                .mapNotNull { AgentRunOccurrence.of(it) }
            val items = (record.get("items").array ?: emptyList())
                .mapNotNull { AgentRunItem.of(it) }
            // Counts every proposal entry, parsed or not; 0 when the array is missing.
            val questions = record.get("proposals").array?.size ?: 0
            // The answer's open decision outranks the run record's, and a non-object answer "live"
            // falls back to the record's. The summary is trimmed, blank becomes null, and it is
            // cut to 600 characters.
            return AgentRunDetail(
                run = parsedRun,
                occurrences = occurrences,
                items = items,
                questions = questions,
                report = if (report != null) AgentRunReport.of(report) else null,
                effects = (answer.get("effects").array ?: emptyList())
                    .mapNotNull { AgentEffect.of(it) },
                effectsCursor = answer.get("effectsCursor").string,
                startReceipt = record.get("startReceipt")?.takeIf { !it.isNull },
                open = AgentRunOpen.of(answer.get("open")) ?: parsedRun.open,
                live = AgentRunLive.of(
                    answer.get("live")?.takeIf { it.obj != null } ?: record.get("live")
                ),
                computerUse = AgentRunComputerUse.of(answer.get("computerUse")),
                runSummary = firstOf(answer, record, cycle, "summary").string
                    ?.trim()?.takeIf(String::isNotEmpty)?.take(600),
                filed = AgentRunFiled.list(firstOf(answer, record, cycle, "filed")),
                log = RunLog.of(firstOf(answer, record, cycle, "log")),
                boardItem = RunBoardItem.of(answer.get("boardItem"))
            )
        }

        /**
         * The first non-null value under [key] in the answer, the record, then the cycle.
         */
        public fun firstOf(answer: JsonElement?, record: JsonElement?, cycle: JsonElement?, key: String): JsonElement? =
            listOf(answer.get(key), record.get(key), cycle.get(key))
                .firstNotNullOfOrNull { it?.takeIf { value -> !value.isNull } }
    }
}
