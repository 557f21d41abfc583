/*
 * Holds one project; invoking it with a ProjectsModel sends that project to review with the REJECT
 * verdict.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectReview

/** Reviews [project] as rejected. */
internal class StateRejectReview(private val project: MemoryProject) : suspend (ProjectsModel) -> Unit {
    override suspend fun invoke(model: ProjectsModel) {
        model.review(project, ProjectReview.REJECT)
    }
}
