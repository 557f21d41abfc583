package ai.selrira.chief.places.memory

/**
 * Reads the Projects list if it has not been read yet.
 */
internal suspend fun readProjectsIfNeeded(model: ProjectsModel) {
    // The model decides whether a read is needed.
    model.readIfNeeded()
}
