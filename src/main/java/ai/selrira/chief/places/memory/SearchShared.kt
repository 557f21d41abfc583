package ai.selrira.chief.places.memory

/** Run the capability page's search through the model. */
suspend fun searchShared(model: SharedModel) = model.search()
