package ai.selrira.chief.places.spaces

// Reloads the space after a sheet action.
internal suspend fun loadSpaceFromSheet(model: SpacesModel, space: String) {
  // Suspends until the reload returns; any failure reaches the caller.
  model.loadSpace(space = space)
}
