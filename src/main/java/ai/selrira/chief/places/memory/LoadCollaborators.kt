/*
 * Suspends until the model's collaborator read finishes, and projectsLoad launches it alongside
 * other reads.
 */
package ai.selrira.chief.places.memory

suspend fun loadCollaborators(model: ProjectsModel) {
    model.readCollaborators()
}
