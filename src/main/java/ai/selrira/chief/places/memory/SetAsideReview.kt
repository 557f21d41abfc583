package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectReview

/** Sets [project] aside by rejecting it in review. */
internal class SetAsideReview(private val project: MemoryProject) : suspend (ProjectsModel) -> Unit {
    /**
     * Setting aside is stored as a REJECT review, the same as any rejection.
     */
    override suspend fun invoke(model: ProjectsModel) {
        model.review(project, ProjectReview.REJECT)
    }
}
