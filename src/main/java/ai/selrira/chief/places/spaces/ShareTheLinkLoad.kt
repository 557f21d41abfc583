package ai.selrira.chief.places.spaces

/**
 * Read this space's share-link state fresh.
 */
suspend fun retryQrCode(spaces: SpacesModel, space: String) {
    // Nothing is returned; the result lives in the model.
    spaces.loadShareLink(space = space)
}
