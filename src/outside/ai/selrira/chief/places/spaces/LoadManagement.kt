/*
 * Asks the spaces model to read its management data, returning nothing.
 */
package ai.selrira.chief.places.spaces

private suspend fun loadManagement(spaces: SpacesModel) {
    spaces.readManagement()
}
