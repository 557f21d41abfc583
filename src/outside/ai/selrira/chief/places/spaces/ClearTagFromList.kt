package ai.selrira.chief.places.spaces

/** Lift the filter. */
private suspend fun clearTag(spaces: SpacesModel) = spaces.chooseTag(null)
