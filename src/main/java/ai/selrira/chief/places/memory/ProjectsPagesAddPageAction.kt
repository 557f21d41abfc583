package ai.selrira.chief.places.memory

/**
 * Adds the new page through [ProjectsModel.add].
 */
class ProjectsPagesAddPageAction : suspend (ProjectsModel) -> Unit {
    override suspend fun invoke(model: ProjectsModel) {
        // Any exception from add reaches the caller; nothing is caught here.
        model.add()
    }
}
