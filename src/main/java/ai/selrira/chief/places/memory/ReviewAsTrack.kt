/*
 * Records a TRACK review of the given project through the projects model, suspending until done.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectReview

internal suspend fun reviewAsTrack(
    model: ProjectsModel,
    p: MemoryProject,
) {
    model.review(p, ProjectReview.TRACK)
}
