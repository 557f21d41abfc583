/*
 * Asks the model to set this space's shelf flag to false.
 */
package ai.selrira.chief.places.spaces

suspend fun shelfRowOff(model: SpacesModel, space: String) {
    model.setShelf(false, space)
}
