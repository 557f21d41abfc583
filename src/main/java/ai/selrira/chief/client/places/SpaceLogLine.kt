package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonElement

/**
 * One run on a Space's log. Every line names the cap, names who ran it,
 * and says how it went.
 *
 * The talk has two caps in it and both are shown: the Space's own cap and
 * the caller cap that reached it.
 *
 * [id] is composed as `when|cap id|who|operation`, with the cap title
 * standing in when the cap has no id.
 */
data class SpaceLogLine(
    val id: String,
    val time: Instant?,
    val capTitle: String,
    val capLabel: String?,
    val capOrg: String?,
    val who: String,
    val org: String?,
    val agent: String?,
    val callerCap: String?,
    val operation: String?,
    val ok: Boolean,
    val outcome: String,
) {
    init {
        // A log line without all three answers has said nothing.
        pre(id.isNotEmpty() && capTitle.isNotEmpty() && who.isNotEmpty() && outcome.isNotEmpty()) {
            "a run names its cap, who ran it and how it went"
        }
    }

    companion object {
        /**
         * Returns null, not a throw, when the cap title or who is missing.
         */
        fun of(value: JsonElement): SpaceLogLine? {
            val capJson = value["cap"]
            val capTitle = ChatJson.text(capJson["title"]) ?: return null
            val who = ChatJson.text(value["who"]) ?: return null
            // A missing or non-boolean "ok" counts as a failed run, since only true passes.
            val ok = value["ok"].bool == true
            // The raw text, not the parsed time, goes into the id, so a time that doesn't parse
            // still keeps its place. A missing time leaves the first part empty.
            val rawTime = ChatJson.text(value["when"]).orEmpty()
            // With no time and no operation, cap id c1 and who w give the id "|c1|w|".
            return SpaceLogLine(
                // The id is composed from the run's time, cap, who and operation.
                id = listOf(
                    rawTime,
                    ChatJson.text(capJson["id"]) ?: capTitle,
                    who,
                    ChatJson.text(value["operation"]) ?: "",
                ).joinToString("|"),
                time = ChatJson.date(value["when"]),
                capTitle = capTitle,
                capLabel = ChatJson.text(capJson["label"]),
                capOrg = ChatJson.text(capJson["org"]),
                who = who,
                org = ChatJson.text(value["org"]),
                agent = ChatJson.text(value["agent"]),
                callerCap = ChatJson.text(value["callerCap"]),
                operation = ChatJson.text(value["operation"]),
                ok = ok,
                outcome = ChatJson.text(value["outcome"]) ?: if (ok) "ok" else "failed",
            )
        }

        /**
         * The log as a CSV file.
         *
         * A postcondition: a header, then one line per run. Every cell is
         * quoted, line breaks inside a cell become spaces and quotes are
         * doubled, so each run stays on one line. Times are ISO-8601.
         */
        fun csv(lines: List<SpaceLogLine>): String {
            // Each CR and LF becomes a space and quotes are doubled, so say "hi" is written as
            // "say ""hi""".
            fun cell(s: String?): String = "\"${(s ?: "").replace("\r", " ").replace("\n", " ").replace("\"", "\"\"")}\""
            val header = listOf("when", "cap", "cap label", "cap org", "who", "their org", "agent", "calling cap", "operation", "outcome")
                .joinToString(",") { cell(it) }
            val rows = lines.map { run ->
                listOf(
                    run.time?.let { DateTimeFormatter.ISO_INSTANT.format(it) },
                    run.capTitle, run.capLabel, run.capOrg, run.who, run.org, run.agent,
                    run.callerCap, run.operation, run.outcome,
                ).joinToString(",") { cell(it) }
            }
            // The trailing newline makes the split below give one more, empty piece: two runs give
            // 4 pieces, and no runs give 2.
            val csv = (listOf(header) + rows).joinToString("\n") + "\n"
            check(ContractKind.POSTCONDITION, csv.split("\n").size == lines.size + 2) { "a header, then a line per run" }
            return csv
        }
    }
}
