/*
 * Parses a JSON answer into a DraftOutcome, reading its problem lists, version details, analysis
 * and dry-run cases through the of factories of BuildProblem, DraftAnalysis and DryRunCase, and
 * returning null when the answer cannot be accepted.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/** The outcome of a draft: its problems, the drafted version, and its dry run. */
data class DraftOutcome(
    val ok: Boolean,
    val errors: List<BuildProblem>,
    val warnings: List<BuildProblem>,
    val versionId: String?,
    val proxyId: String?,
    val proxyName: String?,
    val version: Int?,
    val status: String?,
    val analysis: DraftAnalysis?,
    val dryRun: List<DryRunCase>,
    val askPreview: String?,
    val next: String?,
) {
    companion object {
        fun of(answer: JsonElement): DraftOutcome? {
            // When the ok flag reads as null, the whole answer yields null, so callers must be
            // ready for a missing outcome.
            val ok = answer["ok"].bool ?: return null
            // Missing arrays become empty lists, and entries for which BuildProblem.of gives null
            // are dropped, so a list can be shorter than its array.
            val errors = answer["errors"].array.orEmpty().mapNotNull(BuildProblem::of)
            val warnings = answer["warnings"].array.orEmpty().mapNotNull(BuildProblem::of)
            // An answer that claims ok while carrying errors is rejected.
            if (ok && errors.isNotEmpty()) return null
            // Only ok, errors and warnings are passed by position; each named field may come out
            // null, or empty for dryRun, when its value is absent.
            return DraftOutcome(
                ok, errors, warnings,
                versionId = ChatJson.text(answer["versionId"]),
                proxyId = ChatJson.text(answer["proxyId"]),
                proxyName = answer["proxyName"].string,
                version = answer["version"].int,
                status = answer["status"].string,
                analysis = DraftAnalysis.of(answer["analysis"]),
                dryRun = answer["dryRun"].array.orEmpty().mapNotNull(DryRunCase::of),
                askPreview = answer["askPreview"].string,
                next = answer["next"].string,
            )
        }
    }
}
