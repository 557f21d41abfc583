/*
 * Drops the current space review through the spaces model; nothing else happens.
 */
package ai.selrira.chief.places.spaces

suspend fun dropSpaceReview(spaces: SpacesModel) {
    spaces.dropReview()
}
