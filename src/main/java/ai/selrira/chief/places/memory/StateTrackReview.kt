/*
 * Holds one project; invoking it with a ProjectsModel sends that project to review with the TRACK
 * verdict.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectReview

/** Reviews [project] as one to track. */
internal class StateTrackReview(private val project: MemoryProject) : suspend (ProjectsModel) -> Unit {
    override suspend fun invoke(model: ProjectsModel) {
        model.review(project, ProjectReview.TRACK)
    }
}
