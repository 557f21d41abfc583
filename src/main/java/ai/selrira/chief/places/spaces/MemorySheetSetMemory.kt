package ai.selrira.chief.places.spaces

///Turn the Space's memory on.
internal suspend fun memorySheetSetMemory(model: SpacesModel, space: String) {
    // The same setMemory call as clearing; only the flag differs.
    model.setMemory(space, true)
}
