package ai.selrira.chief.places.spaces

/**
 * Forwards one share-sheet change for this space to the model.
 */
suspend fun saveShareChange(model: SpacesModel, space: String, change: SpacesModel.ShareChange) {
    model.changeShare(space, change)
}
