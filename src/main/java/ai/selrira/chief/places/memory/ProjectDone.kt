package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.FiledCounts
import ai.selrira.chief.client.places.ProjectKeys
import ai.selrira.chief.contract.pre

/** A completed project action.
 *  [project] is the row's key, not its path.
 *  [counts] are the filed totals, when known. */
class ProjectDone(
    val project: String,
    val code: DoneCode,
    val repository: String?,
    val counts: FiledCounts?,
) {
    init {
        // Passing a path instead of the row's key breaks this precondition.
        pre(ProjectKeys.isKey(project)) { "a project's row, by its key" }
    }
}
