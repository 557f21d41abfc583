package ai.selrira.chief.places.spaces

///Turn the Space's memory off.
internal suspend fun memorySheetClearMemory(model: SpacesModel, space: String) {
    // Clearing is the same setMemory call as enabling, with false.
    model.setMemory(space, false)
}
