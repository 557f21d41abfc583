package ai.selrira.chief.places.spaces

/**
 * Forwards one share-sheet change for this space to the model, which reads again what the sheet shows.
 */
suspend fun saveShareChange(model: SpacesModel, space: String, change: SpacesModel.ShareChange) {
    model.changeShare(space, change, true)
}
