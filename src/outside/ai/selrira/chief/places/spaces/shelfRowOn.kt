/*
 * Asks the model to set this space's shelf flag to true.
 */
package ai.selrira.chief.places.spaces

suspend fun shelfRowOn(model: SpacesModel, space: String, z: Boolean) {
    model.setShelf(true, space)
}
