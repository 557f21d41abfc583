package ai.selrira.chief.places.memory

/** Read more of the shared original's body through the model. */
suspend fun readMoreShared(model: SharedModel) = model.readMore()
