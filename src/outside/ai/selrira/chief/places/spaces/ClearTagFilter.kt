package ai.selrira.chief.places.spaces

/** Everything again. */
private suspend fun clearTag(spaces: SpacesModel) = spaces.chooseTag(null)
