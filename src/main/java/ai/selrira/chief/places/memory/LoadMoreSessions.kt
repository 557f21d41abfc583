package ai.selrira.chief.places.memory

/**
 * Suspend wrapper; fetching further sessions is left to the model.
 */
internal suspend fun loadMoreSessions(model: ProjectsModel) {
    model.moreSessions()
}
