/*
 * Captures a project so that a later call with a ProjectsModel forwards it to that model's
 * undoMerge.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject

/** Undoes the merge of [project]. */
internal class StateUndoMergeAction(private val project: MemoryProject) : suspend (ProjectsModel) -> Unit {
    override suspend fun invoke(model: ProjectsModel) {
        model.undoMerge(project)
    }
}
