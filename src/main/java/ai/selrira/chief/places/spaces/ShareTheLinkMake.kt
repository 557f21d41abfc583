package ai.selrira.chief.places.spaces

/**
 * Make this space's share link. Calls
 * `spaces.changeShare(space, SpacesModel.ShareChange.Make, refresh = true)`.
 */
suspend fun createLink(spaces: SpacesModel, space: String) {
    // Same call shape as Stop; only the ShareChange differs.
    spaces.changeShare(space = space, change = SpacesModel.ShareChange.Make, refresh = true)
}
