package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * Filing — the Space, the projects named for it, and the mode: "named", "classify" or "drifted".
 * At most ten projects, each named once.
 */
class SpaceFiling(
    val spaceId: String,
    val named: List<String>,
    val mode: String,
    val score: List<FilingScore>,
) {
    init {
        pre(FilingIds.isSpace(spaceId)) { "a Space by its ULID" }
        // Comparing set size to list size rejects duplicates; an empty list passes.
        pre(named.size <= 10 && named.all { FilingIds.isProject(it) } && named.toSet().size == named.size) { "at most ten named projects, each once" }
        pre(mode in setOf("named", "classify", "drifted")) { "a mode the contract names" }
    }
}
