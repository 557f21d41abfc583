/*
 * Asks the model to load the named space.
 */
package ai.selrira.chief.places.spaces

suspend fun loadSpaceOf(model: SpacesModel, space: String) {
    model.loadSpace(space)
}
