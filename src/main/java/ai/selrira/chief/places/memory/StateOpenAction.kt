package ai.selrira.chief.places.memory

/** Opens [into] in the projects model. */
internal class StateOpenAction(private val into: String) : suspend (ProjectsModel) -> Unit {
    /**
     * [into] goes to the model as given and is not checked here.
     */
    override suspend fun invoke(model: ProjectsModel) {
        model.open(into)
    }
}
