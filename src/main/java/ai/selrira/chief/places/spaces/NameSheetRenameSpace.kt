package ai.selrira.chief.places.spaces

///Set the Space's name.
suspend fun saveSpaceName(model: SpacesModel, space: String, words: String) {
    // The words go through as given, so an empty name is not stopped here.
    model.renameSpace(space, words)
}
