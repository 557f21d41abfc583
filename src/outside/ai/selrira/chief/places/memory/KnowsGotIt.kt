/*
 * Suspending action that calls projectGotIt on the given ProjectsModel.
 */
package ai.selrira.chief.places.memory

private class KnowsGotIt {
    suspend operator fun invoke(model: ProjectsModel) {
        model.projectGotIt()
    }
}
