package ai.selrira.chief.places.memory

/** Re-reads the collaborators via [ProjectsModel.refreshCollaborators]. */
class BringInRefreshOne : suspend (ProjectsModel) -> Unit {
    override suspend fun invoke(model: ProjectsModel) {
        // Holds no state, so one instance can be reused across calls.
        model.refreshCollaborators()
    }
}
