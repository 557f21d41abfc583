package ai.selrira.chief.places.spaces

// Applies a change to the space's share link.
internal suspend fun applyShareChange(
    model: SpacesModel,
    space: String,
    change: SpacesModel.ShareChange,
) {
    // Callers choose the ShareChange, and the flag is always true here.
    model.changeShare(space, change, true)
}
