package ai.selrira.chief.places.memory

/** Re-reads the collaborators via [ProjectsModel.refreshCollaborators]. */
class BringInRefreshTwo : suspend (ProjectsModel) -> Unit {
    override suspend fun invoke(model: ProjectsModel) {
        // Same call as BringInRefreshOne, also holding no state.
        model.refreshCollaborators()
    }
}
