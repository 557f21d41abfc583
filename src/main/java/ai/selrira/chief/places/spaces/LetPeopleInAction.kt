package ai.selrira.chief.places.spaces

/** Changes this space's sharing to ask first, passing [without] along. */
suspend fun setLetPeopleIn(spaces: SpacesModel, space: String, without: Boolean) {
    // The space's sharing becomes AskFirst, carrying [without] unchanged.
    spaces.changeShare(space = space, change = SpacesModel.ShareChange.AskFirst(without), refresh = true)
}
