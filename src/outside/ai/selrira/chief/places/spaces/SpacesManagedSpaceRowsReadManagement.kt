/*
 * Calls the model's readManagement with true and suspends until it completes.
 */
package ai.selrira.chief.places.spaces

private suspend fun spacesManagedSpaceRowsReadManagement(model: SpacesModel) {
    model.readManagement(true)
}
