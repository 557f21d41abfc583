/*
 * Suspends until the model's countUnfiled call completes, with no extra handling.
 */
package ai.selrira.chief.places.memory

suspend fun loadCountUnfiled(model: ProjectsModel) {
    model.countUnfiled()
}
