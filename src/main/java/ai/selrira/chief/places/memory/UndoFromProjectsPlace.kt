/*
 * Hands undo to the projects model and suspends until it returns.
 */
package ai.selrira.chief.places.memory

internal suspend fun undoFromProjectsPlace(model: ProjectsModel) {
    model.undo()
}
