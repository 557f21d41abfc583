/*
 * Suspends until the projects model has opened its unfiled view.
 */
package ai.selrira.chief.places.memory

internal suspend fun openUnfiledFromMore(model: ProjectsModel) {
    model.openUnfiled()
}
