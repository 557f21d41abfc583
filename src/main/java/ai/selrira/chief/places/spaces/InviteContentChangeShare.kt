package ai.selrira.chief.places.spaces

// Creates the space's share link.
internal suspend fun makeLink(model: SpacesModel, space: String) {
    // This is the same call as linkChangeShare, with the change fixed to Make.
    model.changeShare(space, SpacesModel.ShareChange.Make, true)
}
