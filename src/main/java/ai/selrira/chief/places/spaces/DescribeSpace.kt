package ai.selrira.chief.places.spaces

/** Drafts the review card from the space as described in the user's own words. */
suspend fun describeSpace(spaces: SpacesModel, said: String, name: String?, about: String?, fromChat: Boolean, org: String?) {
    // Every argument goes on as given; null name, about or org included.
    spaces.describe(said, name, about, fromChat, org)
}
