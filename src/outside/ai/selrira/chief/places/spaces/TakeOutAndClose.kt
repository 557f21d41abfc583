package ai.selrira.chief.places.spaces

/** Takes the agent out of the space and closes the card when that worked. */
internal suspend fun takeOutAndClose(
    model: SpacesModel,
    space: String,
    ref: String,
    close: () -> Unit,
) {
    // On failure close is never called and the card stays open.
    if (model.takeOut(space, ref)) close()
}
