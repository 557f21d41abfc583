package ai.selrira.chief.places.spaces

/**
 * Stop this space's share link.
 */
suspend fun stopLink(spaces: SpacesModel, space: String) {
    // Same call shape as Make; only the ShareChange differs.
    spaces.changeShare(space = space, change = SpacesModel.ShareChange.Stop, refresh = true)
}
