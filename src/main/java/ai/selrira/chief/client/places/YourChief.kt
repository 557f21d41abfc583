/*
 * Builds a chief's standing from a JSON object, giving null when the answers text can't be read.
 * Other fields fall back to defaults, empty values or null. Construction then checks that at most
 * one source computer is marked primary.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** their chief's live standing, or absent when there's nothing true to say yet. */
class YourChief(
    val agentId: String?,
    val status: StatusWords,
    val answers: String,
    val whenOff: String,
    val computer: RowComputer?,
    val computers: List<RowComputer>,
    val cloudOffered: Boolean,
    val path: String,
    val changePath: String,
    val line: String?,
    val fix: YourChiefFix?,
    val from: List<ChiefComputer>,
    val cloudFallback: CloudFallback?,
) {
    init {
        // When more than one entry is primary, pre hands a breach to Contract.fail. Without an
        // installed handler, that reports the breach and throws, so construction stops.
        pre(from.count { it.primary } <= 1) { "one primary at most" }
    }

    companion object {
        fun of(element: JsonElement?): YourChief? {
            // Answers is the only field that decides whether a result exists. If it is missing,
            // nothing else is read.
            val answers = OverviewRead.words(element["answers"], 500) ?: return null
            // Only the first 200 computers are parsed, and entries RowComputer.of rejects are
            // dropped. cloudOffered is true only for an explicit true. Both paths default to
            // "/agents/chief".
            return YourChief(
                agentId = OverviewRead.id(element["agentId"]),
                status = StatusWords.of(element["status"]),
                answers = answers,
                whenOff = OverviewRead.words(element["whenOff"], 500).orEmpty(),
                computer = RowComputer.of(element["computer"]),
                computers = element["computers"].array.orEmpty().take(200)
                    .mapNotNull { RowComputer.of(it) },
                cloudOffered = element["cloud"]["offered"].bool == true,
                path = OverviewRead.words(element["path"], 300) ?: "/agents/chief",
                changePath = OverviewRead.words(element["changePath"], 300) ?: "/agents/chief",
                line = OverviewRead.words(element["line"], 500),
                fix = YourChiefFix.of(element["fix"]),
                from = ChiefComputer.listOf(element["from"]),
                cloudFallback = CloudFallback.of(element["cloudFallback"]),
            )
        }
    }
}
