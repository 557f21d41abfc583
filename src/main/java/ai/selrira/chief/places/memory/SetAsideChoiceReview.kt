package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectReview

/** Rejects [project] when it is chosen to be set aside. */
internal class SetAsideChoiceReview(private val project: MemoryProject) : suspend (ProjectsModel) -> Unit {
    /**
     * Choosing to set aside also records a REJECT review, nothing separate.
     */
    override suspend fun invoke(model: ProjectsModel) {
        model.review(project, ProjectReview.REJECT)
    }
}
