package ai.selrira.chief.places.memory

/** Load the shared list page through the model. */
suspend fun loadShared(model: SharedModel) = model.load()
