package ai.selrira.chief.places.memory

/**
 * Opens the unfiled sessions for the given model.
 */
internal suspend fun openUnfiledFrom(model: ProjectsModel) {
    // Suspends until the model's openUnfiled returns.
    model.openUnfiled()
}
