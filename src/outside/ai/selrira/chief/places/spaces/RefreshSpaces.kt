/*
 * Hands off to the spaces model's refresh, suspending until it returns.
 */
package ai.selrira.chief.places.spaces

private suspend fun refreshSpaces(spaces: SpacesModel) {
    spaces.refresh()
}
